/*
 * A suspend callback that always returns the word fixed at construction.
 */
package win.nextbit.anynetgo.ui

class ReturnWordAction(private val word: String) : suspend () -> String {
  override suspend fun invoke(): String = word
}
