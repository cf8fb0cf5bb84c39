/*
 * Returns the fixed word for an empty input and otherwise returns the input as is, so a blank " "
 * stays unchanged.
 */
package win.nextbit.anynetgo.ui

class WordIfEmptyAction(private val word: String) : suspend (String) -> String {
  override suspend fun invoke(current: String): String = if (current.isEmpty()) word else current
}
