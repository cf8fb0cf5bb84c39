/*
 * Draws the picker entry that follows the system region, as a RegionRow that uses the detected
 * code's flag.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable

import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr

internal class RegionPickerAutoItem(
    private val detected: String,
    private val state: UiState,
    private val onSelect: (String?) -> Unit,
) {

    @Composable
    operator fun invoke() {
        // The label joins the translated follow-system text, a middle dot and the detected
        // region's name.
        val auto = tr("跟随系统") + " · " + RegionCatalog.name(detected)
        // Marked active while no region is chosen explicitly (regionCode is null), and enabled
        // only when autoRegionUsable is set. Tapping sends null, the same value that marks this
        // row active.
        RegionRow(
            flag = detected,
            name = auto,
            active = state.regionCode == null,
            enabled = state.autoRegionUsable,
            onClick = { onSelect(null) },
        )
    }
}
