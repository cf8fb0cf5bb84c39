package win.nextbit.anynetgo.ui.components

/** Text block with its level. */
private data class Block(val text: String, val level: Int)
