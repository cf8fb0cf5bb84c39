package win.nextbit.anynetgo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.screens.settings.SettingsHost
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute

// Hosts the settings route stack with the current UI state.
internal class SettingsHostContent(private val settingsStack: SnapshotStateList<SettingsRoute>, private val viewModel: AppViewModel, private val stateHolder: State<UiState>) {
    @Composable
    operator fun invoke() {
        // Reading stateHolder.value inside composition subscribes this scope, so UiState changes
        // trigger recomposition here.
        SettingsHost(settingsStack, stateHolder.value, viewModel)
    }
}
