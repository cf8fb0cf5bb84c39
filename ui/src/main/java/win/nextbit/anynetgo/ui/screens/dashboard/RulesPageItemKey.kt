package win.nextbit.anynetgo.ui.screens.dashboard

// Maps a list index to the item key for the rules list.
internal class RulesPageItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Passes both the index and the item, so a key may use either.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
