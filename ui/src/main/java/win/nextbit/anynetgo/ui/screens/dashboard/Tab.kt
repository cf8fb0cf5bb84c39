package win.nextbit.anynetgo.ui.screens.dashboard

/**
 * Module-internal, so the tab bar in MainTabView can create and read a Tab.
 */
internal data class Tab(val label: String, val icon: String)
