/*
 * Builds the app's root UI: it reads the view model's state, resolves locale and dark mode from
 * user settings and system defaults, and wraps everything in the theme. Once translations are
 * loaded, it sets up navigation stacks, plugin page opening and panel-ticket fetchers, then passes
 * them all to TorsaTixRootContent and invokes the function it returns. A plugin page either opens
 * in the system browser after its ticket is fetched on a composition-scoped coroutine, or is
 * pushed onto an overlay stack. Effects keyed on the connection phase refresh the notice summary
 * and load nodes.
 */
package win.nextbit.anynetgo.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.plugin.PanelBrowser
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.plugin.PluginPages
import win.nextbit.anynetgo.shared.plugin.pluginUserAgentSuffix
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.resolveDark
import win.nextbit.anynetgo.shared.presentation.resolveLocaleTag
import win.nextbit.anynetgo.ui.anim.LocalHapticsEnabled
import win.nextbit.anynetgo.ui.components.pluginPageTitle
import win.nextbit.anynetgo.ui.i18n.rememberI18nLoaded
import win.nextbit.anynetgo.ui.i18n.translate
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute
import win.nextbit.anynetgo.ui.theme.TorsaTixTheme
import win.nextbit.anynetgo.ui.util.openExternalChecked
import win.nextbit.anynetgo.ui.util.pluginPlatform

/**
 * Root composable shared by every platform entry point.
 */
@Composable
fun TorsaTixRoot(
    viewModel: AppViewModel,
    onToggleConnect: () -> Unit,
    onForceConnect: (() -> Unit)? = {},
    isTv: Boolean = false,
    // Platform exit from the root Home; null when the platform has none.
    onExitToHome: (() -> Unit)? = null,
) {
    // The holder is kept alongside the delegated value so that helpers and effects can read the
    // state as it is when they run, not a snapshot captured at composition.
    val stateHolder = viewModel.state.collectAsState()
    val state by stateHolder
    val autoLocaleTag = Locale.current.toLanguageTag()
    // The user's chosen language tag is resolved against the system tag, so a setting that defers
    // to the system follows the device locale.
    val localeTag = resolveLocaleTag(state.language.tag, autoLocaleTag)

    // Re-runs only when the resolved tag changes, so the view model learns of each locale switch
    // once.
    LaunchedEffect(localeTag) {
        viewModel.setUiLocale(localeTag)
    }

    val systemDark = isSystemInDarkTheme()
    val darkTheme = resolveDark(state.appearance, state.themeMode, systemDark)
    // Operator branding is on exactly when a primary colour spec is present.
    val operatorBranded = state.primarySpec != null

    // Keeps the system bars in line with the resolved theme.
    SystemBarAppearance(darkTheme)

    TorsaTixTheme(
        primarySpec = state.primarySpec,
        dark = darkTheme,
        locale = localeTag,
        operatorColor = operatorBranded,
        themeColors = state.themeColors,
    ) {
        // Render nothing until the translation bundle is loaded.
        if (!rememberI18nLoaded()) return@TorsaTixTheme

        val settingsStack = remember { mutableStateListOf<SettingsRoute>() }
        // Plugin pages are pushed as top-level overlays.
        val pluginStack = remember { mutableStateListOf<PluginOverlay>() }
        // Coroutines launched here are cancelled when the root leaves composition, so a pending
        // ticket fetch for a browser page is dropped with it.
        val pluginScope = rememberCoroutineScope()
        val tvSettingsOpen = remember { mutableStateOf(false) }
        val phoneReachabilityOpen = remember { mutableStateOf(false) }
        val tvSettingsAtRegion = remember { mutableStateOf(false) }
        val uriHandler = LocalUriHandler.current
        // Opening app settings pushes the route onto the same stack the content uses for settings
        // navigation.
        val openAppSettings: () -> Unit = {
            settingsStack.add(SettingsRoute.AppSettings)
        }

        // This name, not the boolean, is what ticket requests receive.
        val themeName = if (darkTheme) "dark" else "light"
        val uiBase = PluginPages.uiBase(state.appConfig)
        val pages = PluginPages.available(
            config = state.appConfig,
            allowPurchases = state.allowPurchases,
        )
        val userAgentSuffix = pluginUserAgentSuffix(
            appVersion = state.appVersion,
            platform = pluginPlatform,
            localeTag = localeTag,
        )
        // Holds the most recent panel ticket.
        val lastPanelTicket = remember {
            // A one-slot array gives a mutable holder that survives recomposition, and writing to
            // it never triggers recomposition. It starts as null.
            arrayOfNulls<PanelTicket>(1)
        }
        // Keyed on every captured input, so a theme or locale change rebuilds the fetcher instead
        // of leaving it with stale values.
        val ticketFor: suspend (PluginPage) -> PanelTicket? =
            remember(uiBase, viewModel, themeName, localeTag) {
                { page -> viewModel.panelTicket(uiBase, page, themeName, localeTag) }
            }
        // The content's fetcher turns a target URL into a ticketed open URL, rebuilt on the same keys.
        val ticketForUrl: suspend (String) -> String? =
            remember(uiBase, viewModel, themeName, localeTag) {
                { target -> openTicketUrl(uiBase, viewModel, themeName, localeTag, target) }
            }
        // The title is translated when the page is opened, using the locale current at that
        // moment.
        val openPluginPage: (PluginPage) -> Unit = { page ->
            val title = translate(pluginPageTitle(page.id), localeTag)
            val openMode = state.appConfig?.panel?.openMode
            if (PluginPages.opensInBrowser(openMode)) {
                // Browser pages fetch their ticket in the background instead of
                // being pushed as an overlay.
                pluginScope.launch {
                    // If no ticket comes back, nothing is opened.
                    ticketFor(page)?.let { openInBrowser(it) }
                }
            } else {
                // The overlay receives a lambda rather than a URL, so the ticket is fetched only
                // when the overlay asks for it. A null ticket yields a null URL.
                pluginStack.add(
                    PluginOverlay(
                        title,
                        page.url,
                        uiBase,
                        { ticketFor(page)?.url },
                    ),
                )
            }
        }

        // Keyed only on phase, so the notice refresh runs once per phase change, with the state
        // current when the phase changed.
        LaunchedEffect(state.phase) { refreshNoticeSummaryIfDashboard(viewModel, stateHolder) }

        // Re-runs whenever the phase or either node-loading flag changes. The helper reads the
        // latest state through the holder to decide whether a load is needed.
        LaunchedEffect(state.phase, state.nodesLoaded, state.isLoadingNodes) {
            loadNodesIfNeeded(viewModel, stateHolder)
        }

        // The user's haptics preference reaches every descendant through this composition local.
        CompositionLocalProvider(LocalHapticsEnabled provides state.hapticsEnabled) {
            // Null callbacks are replaced with no-ops here, so the content never has to handle a
            // missing exit or force-connect action.
            TorsaTixRootContent(
                isTv = isTv,
                viewModel = viewModel,
                state = stateHolder,
                openAppSettings = openAppSettings,
                onExitToHome = onExitToHome ?: {},
                onToggleConnect = onToggleConnect,
                openPluginPage = openPluginPage,
                locale = localeTag,
                lastPanelTicket = lastPanelTicket,
                pluginScope = pluginScope,
                settingsStack = settingsStack,
                pluginStack = pluginStack,
                tvSettingsOpen = tvSettingsOpen,
                phoneReachabilityOpen = phoneReachabilityOpen,
                availablePages = pages,
                uaSuffix = userAgentSuffix,
                ticketFor = ticketForUrl,
                uiBase = uiBase,
                tvSettingsAtRegion = tvSettingsAtRegion,
                onForceConnect = onForceConnect ?: {},
                uriHandler = uriHandler,
            )()
        }
    }
}

/** Opens the ticket's browser target (else its URL) in the system browser. */
private fun openInBrowser(ticket: PanelTicket) {
    // The second argument is passed as null. If no target can be derived from the ticket, nothing
    // is opened.
    PanelBrowser.target(ticket, null)?.let { openExternalChecked(it) }
}
