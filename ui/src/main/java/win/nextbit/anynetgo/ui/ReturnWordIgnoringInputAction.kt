/*
 * A one-argument suspend callback that discards its input and returns the fixed word.
 */
package win.nextbit.anynetgo.ui

class ReturnWordIgnoringInputAction(private val word: String) : suspend (String) -> String {
  override suspend fun invoke(input: String): String = word
}
