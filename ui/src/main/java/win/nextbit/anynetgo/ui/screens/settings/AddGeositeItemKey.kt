/*
 * Returns the key function's result for the item at index.
 */
package win.nextbit.anynetgo.ui.screens.settings

class AddGeositeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
