package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.TunStack
import win.nextbit.anynetgo.shared.config.SingBoxNode
import win.nextbit.anynetgo.shared.model.AccountInfo
import win.nextbit.anynetgo.shared.model.AppConfig
import win.nextbit.anynetgo.shared.model.DayUsage
import win.nextbit.anynetgo.shared.model.GeoFileInfo
import win.nextbit.anynetgo.shared.model.ThemeColorSpec
import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.update.UpdateState

/** This build's version, as the about page and the update check use it. */
const val APP_VERSION = "1.0.0"

/** Everything the UI shows; the defaults are a fresh start. Texts meant for `tr` are zh source strings. */
data class UiState(
    // Navigation and auth forms
    val phase: AppPhase = AppPhase.Launch,
    val platformCode: String = "",
    val username: String = "",
    val password: String = "",
    /** An auth request is in flight. */
    val isWorking: Boolean = false,
    /** Failed access attempts so far, and how many the site-code screen counts down from. */
    val retryAttempt: Int = 0,
    val retryLimit: Int = 3,
    val regEmail: String = "",
    val regPassword: String = "",
    val regEmailCode: String = "",
    val regInvite: String = "",
    val fgEmail: String = "",
    val fgEmailCode: String = "",
    val fgPassword: String = "",
    val isSendingCode: Boolean = false,
    /** +1 per e-mail code sent; each step starts the resend cooldown. */
    val codeSentTick: Int = 0,
    /** The e-mail that is already registered, while the "go to login?" prompt shows. */
    val emailRegisteredPrompt: String? = null,

    // Device pairing
    val pairingStatus: PairingStatus = PairingStatus.Idle,
    val pairingQrPayload: String? = null,
    val pairingMessage: String? = null,

    // Account
    val account: AccountInfo? = null,

    // Operator branding and config
    val siteName: String = "",
    val siteNameLocalized: Map<String, String>? = null,
    val subtitle: String = "",
    val logoBytes: ByteArray? = null,
    val appConfig: AppConfig? = null,
    /** Purchase pages may be shown on this platform (desktop: no store rules). */
    val allowPurchases: Boolean = true,
    /** The site lookup's `degraded`: only part of a shared resource is served for now. */
    val siteDegraded: Boolean = false,
    val primarySpec: ThemeColorSpec? = null,
    val themeColors: Map<String, ThemeColorSpec>? = null,
    /** Operator-forced theme, "light" or "dark"; null = the user's choice. */
    val themeMode: String? = null,

    // Nodes and tunnel
    val nodes: List<SingBoxNode> = emptyList(),
    val nodesLoaded: Boolean = false,
    val isLoadingNodes: Boolean = false,
    val nodesError: String? = null,
    val selectedNodeTag: String? = null,
    /** Tag of the lowest-latency group; null hides "自动选择". */
    val autoNodeTag: String? = null,
    /** Name of the selected node (or "自动选择") for the dashboard card. */
    val nodeRowName: String = "",
    /** Node tag → latency in ms; a failed node has no entry. */
    val latencies: Map<String, Int> = emptyMap(),
    val testedNodes: Set<String> = emptySet(),
    val isSpeedTesting: Boolean = false,
    val nodeFlagSource: NodeFlagSource = NodeFlagSource.NodeName,
    /** Node server → lowercase ISO code from the GeoLite2 database. */
    val nodeIPCountry: Map<String, String> = emptyMap(),
    val tunnel: TunnelStatus = TunnelStatus.Off,
    /** Connect asked, tunnel not yet Connecting/On. */
    val isStarting: Boolean = false,
    val connectedSeconds: Long = 0,

    // Traffic
    val traffic: TrafficStats? = null,
    /** Recent throughput samples (bytes/s) for the sparklines. */
    val upHistory: List<Double> = emptyList(),
    val downHistory: List<Double> = emptyList(),
    /** Up to 30 days of this device's tunnel traffic, oldest first. */
    val dailyUsage: List<DayUsage> = emptyList(),

    // Routing
    val routingMode: RoutingMode = RoutingMode.Rule,
    /** Home region (lowercase ISO code) that goes direct; null = follow the system. */
    val regionCode: String? = null,
    /** The system's region, used while [regionCode] is null. */
    val detectedRegion: String = "",
    val regionCandidates: List<RegionCandidate> = emptyList(),
    val autoRegionUsable: Boolean = false,
    /** Rule-set tags of the effective home region (for [CustomRule.overridesHomeRegion]). */
    val homeRegionTags: List<String> = emptyList(),
    val customRules: List<CustomRule> = emptyList(),
    /** Rule-set tags present locally (downloaded or bundled). */
    val usableRuleSetTags: Set<String> = emptySet(),
    /** Rule-set tags the download index offers. */
    val availableRuleSetTags: List<String> = emptyList(),
    val downloadedRuleSetTags: Set<String> = emptySet(),
    val geoDownloadSource: GeoDownloadSource = GeoDownloadSource.Official,
    val geoCustomMirror: String = "",
    val geoAutoUpdate: Boolean = true,
    val routingTab: Int = 0,
    /** The rule being edited, and its index in [customRules] (null = a new rule). */
    val ruleDraft: CustomRule = CustomRule(CustomRule.Kind.DOMAIN_SUFFIX, "", CustomRule.Policy.PROXY),
    val ruleEditIndex: Int? = null,
    /** Region code whose missing rule set is asked about before connecting. */
    val regionDownloadPrompt: String? = null,

    // App settings
    val language: AppLanguage = AppLanguage.Auto,
    val appearance: Appearance = Appearance.System,
    val hapticsEnabled: Boolean = true,
    val shortcutDontAsk: Boolean = false,
    val appVersion: String = APP_VERSION,

    // Network settings
    val dns: DnsSettings = DnsSettings(),
    /** The domestic DNS mode recommended on this platform. */
    val dnsDomesticDefault: DnsSettings.DomesticMode = DnsSettings.DomesticMode.TEMPLATE,
    val lanShareEnabled: Boolean = false,
    val lanSharePort: Int = 7890,
    val frontProxy: FrontProxy = FrontProxy(),
    /** Last chain-proxy test; null = none. */
    val frontProxyTest: FrontProxyTest? = null,

    // Core settings
    val tunStack: TunStack = TunStack.GVISOR,
    val ipv6Enabled: Boolean = false,
    /** Auto selection switches only to a node faster by more than this many ms. */
    val urlTestTolerance: Int = 50,
    val multiplex: Boolean = false,
    /** Probe URL of latency tests; empty = the operator's or core's default. */
    val urlTestUrl: String = "",
    val speedTestMethod: SpeedTestMethod = SpeedTestMethod.UrlTest,

    // Core log
    val logUnlocked: Boolean = false,
    /** sing-box log level, "trace" .. "panic". */
    val logLevel: String = "info",
    val logLines: List<String> = emptyList(),

    // GeoLite2 database
    val geoSourceUrl: String = "",
    /** "已更新" downloaded, "内置" bundled, "未安装" or "" not installed. */
    val geoStatus: String = "",
    val geoFileInfo: GeoFileInfo? = null,

    // Notices and reachability
    val noticeLatestAt: Long? = null,
    val noticeSeenAt: Long? = null,
    /** Ticking clock (epoch seconds) for the notice badge. */
    val nowEpochSeconds: Long = 0,
    /** Host → probe; no entry = not probed. */
    val siteProbes: Map<String, SiteProbeState> = emptyMap(),
    /** The last probe round went through the tunnel, not direct. */
    val probesViaNode: Boolean = false,

    // App update
    val update: UpdateState? = null,
    val updateDownloading: Boolean = false,
    /** Download progress, 0..1. */
    val updateProgress: Float = 0f,
    val updateDownloaded: Boolean = false,
    /** This platform can download and install the update in-app. */
    val updateCanInstall: Boolean = false,

    // Messages
    val toast: String? = null,
    val toastKind: ToastKind = ToastKind.Success,
    /** +1 per toast, so the same text shows again. */
    val toastTick: Int = 0,
    /** A banner that stays until cleared. */
    val stickyNotice: String? = null,
) {
    /** Connected, but on restricted or shared resources: the tunnel is On on a degraded site. */
    val connectionDegraded: Boolean get() = siteDegraded && tunnel == TunnelStatus.On
}
