/*
 * Calls loadNodes only in the Dashboard phase when nodes are not loaded yet and isLoadingNodes is
 * false; otherwise it does nothing.
 */
package win.nextbit.anynetgo.ui

import androidx.compose.runtime.State
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState

internal fun loadNodesIfNeeded(viewModel: AppViewModel, state: State<UiState>) {
    if (state.value.phase == AppPhase.Dashboard &&
        !state.value.nodesLoaded &&
        !state.value.isLoadingNodes
    ) {
        viewModel.loadNodes()
    }
}
