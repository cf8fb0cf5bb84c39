package win.nextbit.anynetgo.ui.screens.dashboard

// Every rule row shares the same (null) content type.
internal class RulesPageItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The read still throws for an out-of-range index, though every type is null.
        items[index]
        return null
    }
}
