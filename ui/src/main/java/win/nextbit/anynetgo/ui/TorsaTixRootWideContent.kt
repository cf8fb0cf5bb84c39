/*
 * The function keeps no state of its own. The caller owns the settings and plugin stacks, the TV
 * settings and reachability flags and the one-slot panel ticket array, and the callbacks here
 * change them in place so the caller recomposes with the new values. Every branch reads UiState
 * through the delegated `state`, so a new state from the view model reruns both the phase choice
 * and each overlay test. The pieces are emitted in order into the caller's box, so later ones are
 * drawn over earlier ones. User actions reach the view model either as method references or
 * through action objects built from it.
 */
package win.nextbit.anynetgo.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.plugin.CustomerServiceTarget
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.plugin.PluginPages
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.ToastKind
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.shared.update.UpdateState
import win.nextbit.anynetgo.ui.components.AppToast
import win.nextbit.anynetgo.ui.components.CardSheetContext
import win.nextbit.anynetgo.ui.components.LocalCardSheet
import win.nextbit.anynetgo.ui.components.LockedScreen
import win.nextbit.anynetgo.ui.components.OfflineScreen
import win.nextbit.anynetgo.ui.components.PluginPageScreen
import win.nextbit.anynetgo.ui.components.ReachabilityDialog
import win.nextbit.anynetgo.ui.components.RegionDownloadDialog
import win.nextbit.anynetgo.ui.components.SheetCard
import win.nextbit.anynetgo.ui.components.StickyNotice
import win.nextbit.anynetgo.ui.components.UpdateDialog
import win.nextbit.anynetgo.ui.components.pluginPageTitle
import win.nextbit.anynetgo.ui.components.updateToastMessage
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.translate
import win.nextbit.anynetgo.ui.screens.auth.ForgotPasswordView
import win.nextbit.anynetgo.ui.screens.auth.LaunchSplash
import win.nextbit.anynetgo.ui.screens.auth.LoginView
import win.nextbit.anynetgo.ui.screens.auth.PlatformCodeView
import win.nextbit.anynetgo.ui.screens.auth.RegisterView
import win.nextbit.anynetgo.ui.screens.auth.TvAccountLoginView
import win.nextbit.anynetgo.ui.screens.auth.TvLoginView
import win.nextbit.anynetgo.ui.screens.dashboard.MainTabView
import win.nextbit.anynetgo.ui.screens.dashboard.TvSettingsPanel
import win.nextbit.anynetgo.ui.screens.settings.PlatformBackHandler
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute
import win.nextbit.anynetgo.ui.screens.settings.wantsFullScreen
import win.nextbit.anynetgo.ui.util.openExternalChecked

/**
 * The app body inside the root box: the screen of the current phase, then over it the settings
 * stack, the plugin page sheets, the dialogs, the sticky notice and the toasts.
 */
@Composable
internal fun torsaTixRootWideContent(
    scope: BoxWithConstraintsScope,
    isTv: Boolean,
    viewModel: AppViewModel,
    stateHolder: State<UiState>,
    openAppSettings: () -> Unit,
    onExitToHome: () -> Unit,
    onToggleConnect: () -> Unit,
    openPluginPage: (PluginPage) -> Unit,
    locale: String,
    lastPanelTicket: Array<PanelTicket?>,
    pluginScope: CoroutineScope,
    settingsStack: SnapshotStateList<SettingsRoute>,
    pluginStack: SnapshotStateList<PluginOverlay>,
    tvSettingsOpen: MutableState<Boolean>,
    phoneReachabilityOpen: MutableState<Boolean>,
    availablePages: List<PluginPage>,
    uaSuffix: String,
    ticketFor: suspend (String) -> String?,
    uiBase: String?,
    tvSettingsAtRegion: MutableState<Boolean>,
    onForceConnect: () -> Unit,
    uriHandler: UriHandler,
) = with(scope) {
    // Each use of `state` below reads stateHolder's current value, which also subscribes this
    // composable to its changes.
    val state by stateHolder
    // On TV the settings entries open the TV settings panel instead of the phone settings stack.
    val openSettings: () -> Unit = if (isTv) { { tvSettingsOpen.value = true } } else openAppSettings

    // The phase picks exactly one base screen. Locked and Offline carry their reason in the phase
    // object, so they are matched by type; the other phases are matched as single values.
    when (val phase = state.phase) {
        AppPhase.Launch -> LaunchSplash()
        // On TV the site code step uses the TV login view, which is given the whole view model and
        // the TV panel opener. On phone the code view is fed field by field.
        AppPhase.SiteCode -> if (isTv) {
            TvLoginView(state, viewModel, onOpenSettings = openSettings)
        } else {
            // Scan login pushes PairLogin onto the settings stack instead of changing phase, so
            // this code view stays underneath the pairing screen.
            PlatformCodeView(
                code = state.platformCode,
                onCodeChange = SetPlatformCodeRef(viewModel),
                isWorking = state.isWorking,
                retryAttempt = state.retryAttempt,
                retryLimit = state.retryLimit,
                onSubmit = SubmitCodeAction(viewModel),
                onScanLogin = { settingsStack.add(SettingsRoute.PairLogin) },
                onSettings = openAppSettings,
            )
        }
        // LoginView takes its values and action objects by position, so their order here must
        // match its parameter list. Off TV, openAppSettings is the same as openSettings.
        AppPhase.Login -> if (isTv) {
            TvAccountLoginView(state, viewModel)
        } else {
            LoginView(
                state.username, SetUsernameAction(viewModel),
                state.password, SetPasswordAction(viewModel),
                localizedSiteName(state), state.subtitle, state.logoBytes,
                state.isWorking,
                LoginAction(viewModel), GoRegisterAction(viewModel), GoForgotAction(viewModel),
                BackToCodeAction(viewModel), openAppSettings,
            )
        }
        // Register and Forgot have no TV variant, so both layouts show the same view with the same
        // action objects.
        AppPhase.Register -> RegisterView(
            state,
            SetRegEmailRef(viewModel), SetRegPasswordRef(viewModel), SetRegEmailCodeRef(viewModel), SetRegInviteRef(viewModel),
            SendRegisterCodeRef(viewModel), SubmitRegisterRef(viewModel), RegisterBackToLoginRef(viewModel),
            GoLoginFromRegisteredRef(viewModel), DismissEmailRegisteredRef(viewModel),
        )
        AppPhase.Forgot -> ForgotPasswordView(
            state,
            SetFgEmailRef(viewModel), SetFgEmailCodeRef(viewModel), SetFgPasswordRef(viewModel),
            SendForgotCodeRef(viewModel), SubmitForgotRef(viewModel),
            ForgotBackToLoginRef(viewModel), ForgotBackToCodeRef(viewModel),
        )
        is AppPhase.Locked -> LockedScreen(phase.reason, BackToCodeAction(viewModel))
        is AppPhase.Offline -> OfflineScreen(
            phase.reason, state.isWorking, state.retryAttempt, RetryAccessAction(viewModel), BackToCodeAction(viewModel),
        )
        // Dashboard settings requests are split. AppSettings goes through openSettings, so on TV
        // it opens the TV panel. Any other route is pushed onto the phone settings stack, on TV as
        // well.
        AppPhase.Dashboard -> MainTabView(
            state = state,
            onToggleConnect = onToggleConnect,
            onCycleRouting = CycleRoutingModeAction(viewModel),
            onSelectNode = SelectNodeAction(viewModel),
            onSpeedTest = SpeedTestAction(viewModel),
            onReloadNodes = ReloadNodesAction(viewModel),
            onSignOut = SignOutAction(viewModel),
            onDeleteAccount = DeleteAccountAction(viewModel),
            onReloadSubscription = RefreshAccountAction(viewModel),
            onClearTraffic = ClearTrafficRecordAction(viewModel),
            onOpenSettings = { if (it == SettingsRoute.AppSettings) openSettings() else settingsStack.add(it) },
            onOpenPluginPage = openPluginPage,
            onOpenCustomerService = { target ->
                when (target) {
                    is CustomerServiceTarget.SupportPage -> openPluginPage(target.page)
                    is CustomerServiceTarget.Url -> openExternalChecked(target.url)
                }
            },
            onOpenPanel = {
                if (PluginPages.opensInBrowser(state.appConfig?.panel?.openMode)) {
                    // Browser mode hands the panel to OpenExternalLambda, launched as a coroutine
                    // in pluginScope because launch takes a suspend block.
                    pluginScope.launch(block = OpenExternalLambda(viewModel))
                } else {
                    // In-app the panel is a sheet; its last ticket is kept for refreshing and for the browser hand-off.
                    pluginStack.add(
                        PluginOverlay(
                            translate("网页面板", locale), null, uiBase,
                            PanelTicketUrlAction(viewModel, lastPanelTicket),
                            PanelTicketUrlIgnoringInputAction(viewModel, lastPanelTicket),
                            TicketTargetLambda(lastPanelTicket, viewModel),
                        ),
                    )
                }
            },
            onOpenNotices = openPluginPage,
            onOpenReachability = { phoneReachabilityOpen.value = true },
        )
    }
    // Back on the bare dashboard leaves to the platform's home (a no-op where there is none).
    PlatformBackHandler(
        enabled = state.phase == AppPhase.Dashboard && settingsStack.isEmpty() && pluginStack.isEmpty() && !tvSettingsOpen.value,
        onBack = onExitToHome,
    )

    // The TV settings panel, full screen over the phase.
    if (isTv && tvSettingsOpen.value) TvSettingsPanel(state, viewModel, tvSettingsOpen, tvSettingsAtRegion)

    // Settings: the pairing routes run full screen, the rest in a card sheet that the host can dismiss.
    if (settingsStack.isNotEmpty()) {
        // Only the top route decides the mode. Pushing a full-screen route over card routes
        // therefore moves the whole stack out of the card, since both branches are given the full
        // settingsStack.
        if (settingsStack.last().wantsFullScreen) {
            // SettingsHostContent returns a composable lambda, which the trailing () invokes here.
            SettingsHostContent(settingsStack, viewModel, stateHolder)()
        } else {
            // Dismissing first slides the card out; the stack is cleared once it has left.
            var closing by remember { mutableStateOf(false) }
            // Because the context is keyed on the stack size, it is rebuilt on every push or pop,
            // so its first argument stays equal to whether more than one route is stacked. Its
            // dismiss callback only sets closing; the stack itself is cleared in onExited.
            val card = remember(settingsStack.size) { CardSheetContext(settingsStack.size > 1) { closing = true } }
            SheetCard(
                onDismissRequest = card.dismiss,
                visible = !closing,
                onExited = { settingsStack.clear(); closing = false },
            ) {
                // The context is handed to the settings content inside the card through
                // LocalCardSheet. The full-screen branch above provides none.
                CompositionLocalProvider(LocalCardSheet provides card) {
                    SettingsHostContent(settingsStack, viewModel, stateHolder)()
                }
            }
        }
    }

    // Plugin pages, the newest on top; the ones below sink back by their distance from the top.
    pluginStack.forEachIndexed { index, overlay ->
        PluginPageScreen(
            title = overlay.title,
            initialUrl = overlay.url,
            resolve = overlay.resolve,
            uiBase = overlay.uiBase,
            pages = availablePages,
            uaSuffix = uaSuffix,
            ticketFor = ticketFor,
            refreshUrlFor = overlay.refreshUrlFor,
            browserUrlFor = overlay.browserUrlFor,
            onOpenInApp = { url, page ->
                val title = page?.let { translate(pluginPageTitle(it.id), locale) } ?: overlay.title
                pluginStack.add(PluginOverlay(title, url, overlay.uiBase, TicketForUrlLambda(ticketFor, url)))
            },
            onClose = { if (index in pluginStack.indices) pluginStack.removeAt(index) },
            scrim = index == 0,
            depth = pluginStack.lastIndex - index,
        )
    }

    // Update check: a dialog for a newer version, a toast for "up to date" or a failed check.
    val update = state.update
    // Only these two update states open the dialog. A mandatory Available passes a null onDismiss;
    // every other case passes dismissUpdate.
    if (update is UpdateState.Available || update is UpdateState.StoreUpdate) {
        UpdateDialog(
            state = update,
            appVersion = state.appVersion,
            onOpen = { openExternalChecked(it) },
            // A mandatory update can't be put off.
            onDismiss = if (update is UpdateState.Available && update.mandatory) null else viewModel::dismissUpdate,
        )
    }

    // A pending prompt carries the region code. Every choice except Download first clears the
    // prompt through dismissRegionPrompt. Proceed then connects anyway through onForceConnect.
    state.regionDownloadPrompt?.let { code ->
        RegionDownloadDialog(
            code = code,
            onDownload = viewModel::downloadRegionAndConnect,
            onProceed = { viewModel.dismissRegionPrompt(); onForceConnect() },
            onChange = {
                viewModel.dismissRegionPrompt()
                if (isTv) {
                    // Both flags are handed to TvSettingsPanel. The region flag is set before the
                    // panel is opened. The phone instead pushes the region picker onto the
                    // settings stack.
                    tvSettingsAtRegion.value = true
                    tvSettingsOpen.value = true
                } else {
                    settingsStack.add(SettingsRoute.RegionPicker)
                }
            },
            onDismiss = viewModel::dismissRegionPrompt,
        )
    }

    // The dashboard sets this caller-owned flag. Dismissing the dialog clears it, and nothing else
    // here resets it.
    if (phoneReachabilityOpen.value) {
        ReachabilityDialog(
            state = state,
            onProbe = ProbeSiteAction(viewModel),
            onProbeAll = ProbeAllSitesAction(viewModel),
            onDismiss = { phoneReachabilityOpen.value = false },
        )
    }

    // The notice and both toasts come last, so they are drawn above the phase screen and the
    // sheets.
    StickyNotice(state.stickyNotice, isTv)
    // This toast gets a message from updateToastMessage for any non-null update state. It shows
    // Unknown as an error and every other state as a success, and dismissing it calls
    // dismissUpdate, as the dialog does.
    AppToast(
        message = update?.let { updateToastMessage(it, state.appVersion) },
        kind = if (update == UpdateState.Unknown) ToastKind.Error else ToastKind.Success,
        onDismiss = viewModel::dismissUpdate,
    )
    // Unlike the update toast, the general toast also receives state.toastTick alongside its text
    // and kind.
    AppToast(
        message = state.toast,
        kind = state.toastKind,
        tick = state.toastTick,
        onDismiss = viewModel::dismissToast,
    )
}
