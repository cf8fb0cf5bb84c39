/*
 * Bundles the root screen's dependencies and caller-owned mutable state, such as the settings and
 * plugin stacks, the open flags and the lastPanelTicket array, and renders them when invoked as a
 * composable. Invocation measures the available space, publishes the wide-layout flag through
 * LocalWideLayout, and then hands every value unchanged to torsaTixRootWideContent. The class
 * creates no state of its own, so changes made to these holders further down reach the caller that
 * built it.
 */
package win.nextbit.anynetgo.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

import kotlinx.coroutines.CoroutineScope

import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.LocalWideLayout
import win.nextbit.anynetgo.ui.components.WIDE_THRESHOLD
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute

// Full-size root box that provides the wide-layout flag to the content below it.
internal class TorsaTixRootContent(
    private val isTv: Boolean,
    private val viewModel: AppViewModel,
    private val state: State<UiState>,
    private val openAppSettings: () -> Unit,
    private val onExitToHome: () -> Unit,
    private val onToggleConnect: () -> Unit,
    private val openPluginPage: (PluginPage) -> Unit,
    private val locale: String,
    private val lastPanelTicket: Array<PanelTicket?>,
    private val pluginScope: CoroutineScope,
    private val settingsStack: SnapshotStateList<SettingsRoute>,
    private val pluginStack: SnapshotStateList<PluginOverlay>,
    private val tvSettingsOpen: MutableState<Boolean>,
    private val phoneReachabilityOpen: MutableState<Boolean>,
    private val availablePages: List<PluginPage>,
    private val uaSuffix: String,
    private val ticketFor: suspend (String) -> String?,
    private val uiBase: String?,
    private val tvSettingsAtRegion: MutableState<Boolean>,
    private val onForceConnect: () -> Unit,
    private val uriHandler: UriHandler,
) {
    /**
     * As an operator, invoke lets a holder call the instance like a composable function, for
     * example rootContent().
     */
    @Composable
    operator fun invoke() {
        // BoxWithConstraints exposes maxWidth from the incoming constraints, so the flag is
        // recomputed whenever the width changes; a width exactly equal to WIDE_THRESHOLD counts as
        // wide because the test is >=.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Wide layout once the available width reaches WIDE_THRESHOLD.
            CompositionLocalProvider(
                LocalWideLayout provides (maxWidth >= WIDE_THRESHOLD),
            ) {
                // The box scope is passed first so the callee can read the same constraints.
                // Arguments are positional, so their order must match the callee's parameters.
                torsaTixRootWideContent(
                    this@BoxWithConstraints,
                    isTv,
                    viewModel,
                    state,
                    openAppSettings,
                    onExitToHome,
                    onToggleConnect,
                    openPluginPage,
                    locale,
                    lastPanelTicket,
                    pluginScope,
                    settingsStack,
                    pluginStack,
                    tvSettingsOpen,
                    phoneReachabilityOpen,
                    availablePages,
                    uaSuffix,
                    ticketFor,
                    uiBase,
                    tvSettingsAtRegion,
                    onForceConnect,
                    uriHandler,
                )
            }
        }
    }
}
