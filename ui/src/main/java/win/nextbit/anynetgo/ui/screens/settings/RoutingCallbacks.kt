/*
 * Groups fifteen event callbacks into one holder, so a settings screen can take them as a single
 * parameter rather than separate lambdas.
 */
package win.nextbit.anynetgo.ui.screens.settings

import win.nextbit.anynetgo.shared.presentation.GeoDownloadSource

/**
 * A plain class, not a data class, so two instances are equal only when they are the same object,
 * even if every lambda matches.
 */
class RoutingCallbacks(
    val onOpenRegion: () -> Unit,
    val onAddRule: () -> Unit,
    val onEditRule: (Int) -> Unit,
    val onRemoveRule: (Int) -> Unit,
    val onMoveRule: (Int, Int) -> Unit,
    val onDownloadSource: (GeoDownloadSource) -> Unit,
    val onMirror: (String) -> Unit,
    val onAutoUpdate: (Boolean) -> Unit,
    val onUpdateAll: () -> Unit,
    val onDownload: (String) -> Unit,
    val onAddCountry: () -> Unit,
    val onAddGeosite: () -> Unit,
    val onRemoveRuleSet: (String) -> Unit,
    val onAddGeoRule: (String) -> Unit,
    val onSelectTab: (Int) -> Unit,
)
