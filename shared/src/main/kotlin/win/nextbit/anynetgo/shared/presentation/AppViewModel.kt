/*
 * Turns the UI's calls into work on a single shared state that the UI can only read. One VmContext
 * holds the gateway client, the preferences file, the base directory and the coroutine scope, and
 * the three area objects are built over it. Most actions pass straight to one area object. A few
 * actions touch the context directly or combine areas: signing out stops the tunnel first,
 * deleting the account stops it only on success, and an account refresh reloads nodes only after
 * it succeeds.
 */
package win.nextbit.anynetgo.shared.presentation

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.TunStack
import win.nextbit.anynetgo.shared.gateway.GatewayClient
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.tunnel.TunnelController

/**
 * The app's view model: the one [state] the UI renders and the actions it calls. The work is split
 * by area — [SessionFlows] (site, account, pairing, panel), [NodeFlows] (nodes, tunnel, traffic, core
 * settings) and [RoutingFlows] (region, rules, rule sets, geo database, app settings) — over one
 * shared context. The gateway is at [gatewayBaseUrl]; settings and session persist in [baseDir].
 */
class AppViewModel(
    gatewayBaseUrl: String,
    baseDir: File,
    tunnel: TunnelController,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * The three area objects are built in this order over the same context, so NodeFlows has
     * already merged its saved settings into the state and set ctx.reapply before SessionFlows is
     * created.
     */
    private val ctx = VmContext(GatewayClient(gatewayBaseUrl), Prefs(File(baseDir, "settings.json")), baseDir, scope)
    private val routing = RoutingFlows(ctx)
    private val nodes = NodeFlows(ctx, tunnel)
    private val session = SessionFlows(ctx)

    /**
     * A read-only view of the context's flow: the UI observes it, and every change goes through
     * ctx.update in the area objects or in the two dismiss actions here.
     */
    val state: StateFlow<UiState> = ctx.state.asStateFlow()

    // Site, sign-in and account
    fun setUiLocale(tag: String) = session.setUiLocale(tag)
    fun setPlatformCode(code: String) = session.setPlatformCode(code)
    fun submitCode() = session.submitCode()
    fun retryAccess() = session.retryAccess()
    fun backToCode() = session.backToCode()
    fun backToLogin() = session.backToLogin()
    fun setUsername(value: String) = session.setUsername(value)
    fun setPassword(value: String) = session.setPassword(value)
    fun login() = session.login()
    fun goRegister() = session.goRegister()
    fun goForgot() = session.goForgot()
    fun setRegEmail(value: String) = session.setRegEmail(value)
    fun setRegPassword(value: String) = session.setRegPassword(value)
    fun setRegEmailCode(value: String) = session.setRegEmailCode(value)
    fun setRegInvite(value: String) = session.setRegInvite(value)
    fun sendRegisterCode() = session.sendRegisterCode()
    fun submitRegister() = session.submitRegister()
    fun dismissEmailRegistered() = session.dismissEmailRegistered()
    fun goLoginFromRegistered() = session.goLoginFromRegistered()
    fun setFgEmail(value: String) = session.setFgEmail(value)
    fun setFgEmailCode(value: String) = session.setFgEmailCode(value)
    fun setFgPassword(value: String) = session.setFgPassword(value)
    fun sendForgotCode() = session.sendForgotCode()
    fun submitForgot() = session.submitForgot()
    /**
     * disconnect() runs before the session is cleared. It bumps the tunnel generation, so any
     * start still waiting for the lock is dropped, and it stops the core in the background.
     */
    fun signOut() { nodes.disconnect(); session.signOut() }
    /**
     * A null result means the deletion succeeded, and only then is the tunnel stopped. Any
     * non-null result leaves the tunnel as it was and is returned to the caller.
     */
    suspend fun deleteAccount(password: String): String? = session.deleteAccount(password).also { if (it == null) nodes.disconnect() }
    /**
     * Because of the short-circuit &&, nodes are fetched only when the account refresh returned
     * true. The result is true only when both steps succeed.
     */
    suspend fun refreshAccount(): Boolean = session.refreshAccount() && nodes.reloadNodes()

    // Device pairing
    fun startPairLogin() = session.startPairLogin()
    fun cancelPairLogin() = session.cancelPairLogin()
    /**
     * Does the same as cancelPairLogin; both names lead to one session call.
     */
    fun disposePairLogin() = session.cancelPairLogin()
    fun completeScanLogin(payload: String) = session.completeScanLogin(payload)
    fun resetScanLogin() = session.resetScanLogin()

    // Panel, plugin pages, notices, update, app shortcuts
    suspend fun panelTicket(uiBase: String? = null, page: PluginPage? = null, theme: String? = null, locale: String? = null): PanelTicket? =
        session.panelTicket(uiBase, page, theme, locale)
    suspend fun pluginTicket(): String? = session.pluginTicket()
    fun refreshNoticeSummary(force: Boolean = false) = session.refreshNoticeSummary(force)
    fun checkForUpdate() = session.checkForUpdate()
    fun dismissUpdate() = session.dismissUpdate()
    fun clearConfigCache() = session.clearConfigCache()
    fun addCurrentSiteShortcut() = session.addCurrentSiteShortcut()
    fun setShortcutDontAsk(value: Boolean) = session.setShortcutDontAsk(value)
    /**
     * Any open toast is cleared, including a Warning, which otherwise stays until closed.
     */
    fun dismissToast() = ctx.update { it.copy(toast = null) }

    // Nodes, tunnel and traffic
    fun loadNodes() = nodes.loadNodes()
    suspend fun reloadNodes(): Boolean = nodes.reloadNodes()
    fun selectNode(tag: String) = nodes.selectNode(tag)
    fun speedTest() = nodes.speedTest()
    fun toggleConnect() = nodes.toggleConnect()
    fun forceConnect() = nodes.forceConnect()
    fun cycleRoutingMode() = nodes.cycleRoutingMode()
    fun clearTrafficRecord() = nodes.clearTrafficRecord()
    fun probeSite(host: String) = nodes.probeSite(host)
    fun probeAllSites() = nodes.probeAllSites()

    // Settings that feed the core
    fun setDnsSettings(settings: DnsSettings) = nodes.setDnsSettings(settings)
    fun setTunStack(stack: TunStack) = nodes.setTunStack(stack)
    fun setIpv6Enabled(enabled: Boolean) = nodes.setIpv6Enabled(enabled)
    fun setUrlTestTolerance(ms: Int) = nodes.setUrlTestTolerance(ms)
    fun setMultiplex(enabled: Boolean) = nodes.setMultiplex(enabled)
    fun setUrlTestUrl(url: String) = nodes.setUrlTestUrl(url)
    fun setSpeedTestMethod(method: SpeedTestMethod) = nodes.setSpeedTestMethod(method)
    fun setLanShare(enabled: Boolean) = nodes.setLanShare(enabled)
    fun setFrontProxy(proxy: FrontProxy) = nodes.setFrontProxy(proxy)
    fun testFrontProxy(proxy: FrontProxy) = nodes.testFrontProxy(proxy)
    fun clearFrontProxyTest() = nodes.clearFrontProxyTest()
    fun setLogLevel(level: String) = nodes.setLogLevel(level)
    fun verifyLogPassword(password: String) = nodes.verifyLogPassword(password)
    fun lockLogs() = nodes.lockLogs()

    // Region, rules and rule sets
    fun setRegion(code: String?) = routing.setRegion(code)
    fun beginAddRule() = routing.beginAddRule()
    fun beginEditRule(index: Int) = routing.beginEditRule(index)
    fun saveCustomRule(rule: CustomRule) = routing.saveCustomRule(rule)
    fun removeCustomRule(index: Int) = routing.removeCustomRule(index)
    fun moveCustomRule(from: Int, to: Int) = routing.moveCustomRule(from, to)
    fun setGeoDownloadSource(source: GeoDownloadSource) = routing.setGeoDownloadSource(source)
    fun setGeoCustomMirror(url: String) = routing.setGeoCustomMirror(url)
    fun setGeoAutoUpdate(enabled: Boolean) = routing.setGeoAutoUpdate(enabled)
    fun updateGeoRuleSets() = routing.updateGeoRuleSets()
    fun downloadRuleSet(tag: String) = routing.downloadRuleSet(tag)
    fun removeRuleSet(tag: String) = routing.removeRuleSet(tag)
    fun addGeoRule(tag: String) = routing.addGeoRule(tag)
    fun addCountry(code: String) = routing.addCountry(code)
    fun addGeosite(tag: String, url: String? = null) = routing.addGeosite(tag, url)
    fun setRoutingTab(tab: Int) = routing.setRoutingTab(tab)
    /** The region-download prompt's "download and start". */
    fun downloadRegionAndConnect() = routing.downloadRegionRuleSet { nodes.forceConnect() }
    /**
     * Only the prompt is closed: the tunnel stays off and no rule set is fetched.
     */
    fun dismissRegionPrompt() = ctx.update { it.copy(regionDownloadPrompt = null) }

    // Geo database and app settings
    fun updateGeo(url: String) = routing.updateGeo(url)
    fun removeGeo() = routing.removeGeo()
    fun loadGeoInfo() = routing.loadGeoInfo()
    fun setNodeFlagSource(source: NodeFlagSource) = routing.setNodeFlagSource(source)
    fun setLanguage(language: AppLanguage) = routing.setLanguage(language)
    fun setAppearance(appearance: Appearance) = routing.setAppearance(appearance)
    fun setHaptics(enabled: Boolean) = routing.setHaptics(enabled)
}
