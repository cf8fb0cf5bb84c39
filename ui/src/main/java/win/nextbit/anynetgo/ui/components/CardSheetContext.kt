package win.nextbit.anynetgo.ui.components

/** Per-sheet context for back/dismiss handling. */
class CardSheetContext(
    /** Whether an in-card back handler can claim the back. */
    val canGoBack: Boolean,
    /** Asks the sheet's content to leave its current card. */
    val dismiss: () -> Unit,
) {
    /** The sheet's own screen-level back handler, if any. */
    var onLeave: (() -> Unit)? = null
}
