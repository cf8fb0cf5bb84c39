/*
 * Shows a single candidate region in the picker as a RegionRow labelled with RegionCatalog's name
 * for its code.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable

import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.presentation.RegionCandidate
import win.nextbit.anynetgo.shared.presentation.UiState

internal class RegionPickerCandidateRowAlt(
    private val candidate: RegionCandidate,
    private val state: UiState,
    private val onSelect: (String) -> Unit,
) {

    @Composable
    operator fun invoke() {
        // The row is highlighted when state.regionCode matches the candidate code, it can be
        // tapped only if the candidate is usable, and a tap reports the code through onSelect.
        RegionRow(
            flag = candidate.code,
            name = RegionCatalog.name(candidate.code),
            active = state.regionCode == candidate.code,
            enabled = candidate.usable,
            onClick = { onSelect(candidate.code) },
        )
    }
}
