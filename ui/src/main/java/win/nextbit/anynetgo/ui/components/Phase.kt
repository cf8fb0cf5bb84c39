package win.nextbit.anynetgo.ui.components

/**
 * Private to this file, so no other file can use these states.
 */
private enum class Phase { Idle, Loading, Success, Failure }
