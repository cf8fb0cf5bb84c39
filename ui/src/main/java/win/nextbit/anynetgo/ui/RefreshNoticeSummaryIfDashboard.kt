/*
 * Refreshes the notice summary, passing true, only while the current phase is Dashboard; in any
 * other phase it does nothing.
 */
package win.nextbit.anynetgo.ui

import androidx.compose.runtime.State
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState

internal fun refreshNoticeSummaryIfDashboard(viewModel: AppViewModel, state: State<UiState>) {
    if (state.value.phase == AppPhase.Dashboard) {
        viewModel.refreshNoticeSummary(true)
    }
}
