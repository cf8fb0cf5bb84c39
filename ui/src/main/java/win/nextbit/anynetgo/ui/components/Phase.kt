package win.nextbit.anynetgo.ui.components

/**
 * Module-internal, so RefreshButton can step through these states.
 */
internal enum class Phase { Idle, Loading, Success, Failure }
