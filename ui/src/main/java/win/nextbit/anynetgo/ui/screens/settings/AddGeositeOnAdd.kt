/*
 * Adds the tag through onAddOnline, then calls onBack; the order is fixed.
 */
package win.nextbit.anynetgo.ui.screens.settings

internal class AddGeositeOnAdd(
    private val onAddOnline: (String) -> Unit,
    private val tag: String,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onAddOnline(tag)
        onBack()
    }
}
