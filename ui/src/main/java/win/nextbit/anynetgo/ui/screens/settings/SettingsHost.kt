/*
 * Shows a stack of settings routes kept in a SnapshotStateList, with the top route drawn over the
 * one beneath it so that a horizontal drag can move the top page aside. Navigation works by
 * changing that list directly: child views get callbacks that add routes, and going back removes
 * the last one. The host's pop action is shared by system back and the end of a drag. When only
 * one route remains and a card sheet is present, pop dismisses the card instead of emptying the
 * stack. RenderRoute maps each route to its view and connects the view's events to AppViewModel
 * calls.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.LocalCardSheet
import win.nextbit.anynetgo.ui.screens.AppSettingsView
import win.nextbit.anynetgo.ui.screens.auth.PairLoginView
import win.nextbit.anynetgo.ui.screens.auth.ScanLoginView

/** True for the auth routes, which want to run full screen. */
val SettingsRoute.wantsFullScreen: Boolean
    get() = this == SettingsRoute.PairLogin || this == SettingsRoute.ScanLogin

/**
 * Renders the top of the settings stack over the route below it and lets the user drag
 * horizontally to pop back. Platform system back is handled via [PlatformBackHandler].
 */
@Composable
fun SettingsHost(
    stack: SnapshotStateList<SettingsRoute>,
    state: UiState,
    viewModel: AppViewModel,
) {
    // An empty stack renders nothing. The later stack.last() call would throw on an empty list, so
    // this early return is required.
    if (stack.isEmpty()) return
    // This is nullable, because the host can be composed without an enclosing card sheet.
    val card = LocalCardSheet.current
    // The order of the branches matters. For [AppSettings, About], pop leaves [AppSettings]. With
    // only [AppSettings] and a card present, the card is dismissed and the route stays. With only
    // [AppSettings] and no card, the list becomes empty, and the early return hides the host on
    // the next composition.
    val pop: () -> Unit = {
        when {
            stack.size > 1 -> stack.removeAt(stack.size - 1)
            card != null -> card.dismiss()
            stack.isNotEmpty() -> stack.removeAt(stack.size - 1)
        }
    }

    // System back and a finished drag both go through the same pop, so both follow the
    // card-dismiss rule above.
    PlatformBackHandler(enabled = true, onBack = pop)

    val scope = rememberCoroutineScope()
    // This holds 1 until the first onSizeChanged call replaces it with the measured width in
    // pixels. It is passed to the offset helpers as a state object, so they read the latest width.
    val widthPx = remember { mutableStateOf(1f) }
    val depth = stack.size
    // This is keyed on depth, so every push or pop creates a fresh Animatable at 0. The new top
    // page then starts unshifted instead of inheriting the previous page's drag offset.
    val offsetX = remember(depth) { Animatable(0f) }

    Box(Modifier.fillMaxSize().onSizeChanged { widthPx.value = it.width.toFloat() }) {
        // The route below the top is composed first, so it lies underneath without any
        // translation. For depth 3, stack[1] is drawn under stack[2].
        if (depth >= 2) RenderRoute(stack[depth - 2], stack, state, viewModel)
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { translationX = offsetX.value }
                .pointerInput(depth) {
                    // The detector restarts whenever depth changes, because pointerInput is keyed
                    // on it. When a drag ends, settleOffset gets the offset, the card, pop and the
                    // width. When a drag is cancelled, only the offset goes to resetOffset.
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { settleOffset(offsetX, card, pop, widthPx) } },
                        onDragCancel = { scope.launch { resetOffset(offsetX) } },
                    ) { change, dragAmount ->
                        change.consume()
                        // Each drag delta is consumed, so outer handlers do not also receive it.
                        // Each delta also launches its own coroutine, which passes that delta and
                        // the width to snapOffset.
                        scope.launch { snapOffset(offsetX, dragAmount, widthPx) }
                    }
                },
        ) { RenderRoute(stack.last(), stack, state, viewModel) }
    }
}

@Composable
private fun RenderRoute(
    route: SettingsRoute,
    stack: SnapshotStateList<SettingsRoute>,
    state: UiState,
    viewModel: AppViewModel,
) {
    // This removes one route and never dismisses the card, unlike the host's pop. Calling it on
    // the last route leaves the stack empty.
    val back: () -> Unit = { if (stack.isNotEmpty()) stack.removeAt(stack.size - 1) }
    when (route) {
        SettingsRoute.AppSettings -> AppSettingsView(
            state = state,
            onLanguageChanged = viewModel::setLanguage,
            onAppearanceChanged = viewModel::setAppearance,
            onHapticsChanged = viewModel::setHaptics,
            onShortcutDontAsk = viewModel::setShortcutDontAsk,
            onAddShortcut = viewModel::addCurrentSiteShortcut,
            onClearConfigCache = viewModel::clearConfigCache,
            onAbout = { stack.add(SettingsRoute.About) },
            onBack = back,
        )
        SettingsRoute.About -> AboutView(
            state = state,
            onOpenCredits = { stack.add(SettingsRoute.Credits) },
            onCheckUpdate = { viewModel.checkForUpdate() },
            onBack = back,
        )
        SettingsRoute.Credits -> CreditsView(onBack = back)
        // This passes stack.add through unchanged, so the advanced view chooses which route to
        // push.
        SettingsRoute.Advanced -> AdvancedSettingsView(
            state = state,
            onOpen = { stack.add(it) },
            onBack = back,
        )
        SettingsRoute.Dns -> DNSSettingsView(
            state = state,
            onApply = viewModel::setDnsSettings,
            onBack = back,
        )
        SettingsRoute.Core -> CoreSettingsView(
            state = state,
            onTunStack = viewModel::setTunStack,
            onIpv6 = viewModel::setIpv6Enabled,
            onTolerance = viewModel::setUrlTestTolerance,
            onMultiplex = viewModel::setMultiplex,
            onVerifyLogPassword = viewModel::verifyLogPassword,
            onCloseLogs = viewModel::lockLogs,
            onSetLogLevel = viewModel::setLogLevel,
            onBack = back,
        )
        SettingsRoute.TestUrl -> TestURLView(
            state = state,
            onSave = viewModel::setUrlTestUrl,
            onSpeedMethod = viewModel::setSpeedTestMethod,
            onNodeFlagSource = viewModel::setNodeFlagSource,
            onOpenGeo = { stack.add(SettingsRoute.GeoDb) },
            onBack = back,
        )
        SettingsRoute.GeoDb -> GeoDatabaseView(
            state = state,
            onUpdate = viewModel::updateGeo,
            onRemove = viewModel::removeGeo,
            onLoad = viewModel::loadGeoInfo,
            onBack = back,
        )
        SettingsRoute.Share -> ShareView(
            state = state,
            onLanChanged = viewModel::setLanShare,
            onBack = back,
        )
        SettingsRoute.FrontProxy -> FrontProxyView(
            state = state,
            onSave = viewModel::setFrontProxy,
            onTest = viewModel::testFrontProxy,
            onClearTest = viewModel::clearFrontProxyTest,
            onBack = back,
        )
        // Adding or editing a rule calls beginAddRule or beginEditRule before RuleEditor is
        // pushed. The view-model call is therefore made before the editor is composed.
        SettingsRoute.Routing -> RoutingView(
            state = state,
            callbacks = RoutingCallbacks(
                onOpenRegion = { stack.add(SettingsRoute.RegionPicker) },
                onAddRule = { viewModel.beginAddRule(); stack.add(SettingsRoute.RuleEditor) },
                onEditRule = { index -> viewModel.beginEditRule(index); stack.add(SettingsRoute.RuleEditor) },
                onRemoveRule = viewModel::removeCustomRule,
                onMoveRule = viewModel::moveCustomRule,
                onDownloadSource = viewModel::setGeoDownloadSource,
                onMirror = viewModel::setGeoCustomMirror,
                onAutoUpdate = viewModel::setGeoAutoUpdate,
                onUpdateAll = viewModel::updateGeoRuleSets,
                onDownload = viewModel::downloadRuleSet,
                onAddCountry = { stack.add(SettingsRoute.AddCountry) },
                onAddGeosite = { stack.add(SettingsRoute.AddGeosite) },
                onRemoveRuleSet = viewModel::removeRuleSet,
                onAddGeoRule = viewModel::addGeoRule,
                onSelectTab = viewModel::setRoutingTab,
            ),
            onBack = back,
        )
        // Picking a region stores it and then pops back to the previous route.
        SettingsRoute.RegionPicker -> RegionPickerView(
            state = state,
            onPick = { region -> viewModel.setRegion(region); back() },
            onBack = back,
        )
        SettingsRoute.RuleEditor -> RuleEditorView(
            state = state,
            onSave = viewModel::saveCustomRule,
            onBack = back,
        )
        SettingsRoute.AddCountry -> AddCountryView(
            state = state,
            onSubmit = viewModel::addCountry,
            onBack = back,
        )
        // Picking a listed tag passes only the tag. A custom entry also passes a URL to the same
        // addGeosite call. Loading the list triggers updateGeoRuleSets.
        SettingsRoute.AddGeosite -> AddGeositeView(
            state = state,
            onLoad = viewModel::updateGeoRuleSets,
            onPick = { tag -> viewModel.addGeosite(tag) },
            onAddCustom = { tag, url -> viewModel.addGeosite(tag, url) },
            onBack = back,
        )
        SettingsRoute.Logs -> LogView(state = state, onBack = back)
        // PairLogin and ScanLogin are the two routes that wantsFullScreen reports as true.
        SettingsRoute.PairLogin -> PairLoginView(
            state = state,
            onStart = viewModel::startPairLogin,
            onCancel = viewModel::cancelPairLogin,
            onBack = back,
        )
        SettingsRoute.ScanLogin -> ScanLoginView(
            state = state,
            onScanned = viewModel::completeScanLogin,
            onReset = viewModel::resetScanLogin,
            onBack = back,
        )
    }
}
