/*
 * Returns contentType of the item at the given index in items.
 */
package win.nextbit.anynetgo.ui.screens.settings

class AddGeositeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
