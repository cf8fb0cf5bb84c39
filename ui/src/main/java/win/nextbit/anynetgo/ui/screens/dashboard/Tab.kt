package win.nextbit.anynetgo.ui.screens.dashboard

/**
 * File-private, so only code in this file can create or read a Tab.
 */
private data class Tab(val label: String, val icon: String)
