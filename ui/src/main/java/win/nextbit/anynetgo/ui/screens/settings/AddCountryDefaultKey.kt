/*
 * Returns a null key for any item passed to it.
 */
package win.nextbit.anynetgo.ui.screens.settings

object AddCountryDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
