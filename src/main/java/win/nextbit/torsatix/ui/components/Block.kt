package win.nextbit.torsatix.ui.components

/** Text block with its level. */
private data class Block(val text: String, val level: Int)
