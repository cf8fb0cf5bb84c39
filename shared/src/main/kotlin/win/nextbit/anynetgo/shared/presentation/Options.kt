package win.nextbit.anynetgo.shared.presentation

import kotlinx.serialization.Serializable

/** How traffic is routed; [title] is the zh source string, [icon] a Solar icon key. */
enum class RoutingMode(val title: String, val icon: String) {
    /** Rules and the home region decide direct or proxy. */
    Rule("规则", "solar.routing"),

    /** Everything through the proxy. */
    Global("全局", "solar.global"),

    /** Everything direct. */
    Direct("直连", "solar.arrow-right-up"),
}

/** Where rule sets and geo data are downloaded from. */
enum class GeoDownloadSource(val title: String) {
    Official("官方源"),
    CdnMirror("CDN 镜像"),

    /** The user's mirror (`UiState.geoCustomMirror`). */
    Custom("自定义镜像"),
}

/** Where a node's country flag comes from. */
enum class NodeFlagSource(val title: String) {
    /** The node's name (flag emoji, country words) and its subscription meta. */
    NodeName("节点名称"),

    /** A GeoLite2 lookup of the node's server address. */
    IpDatabase("IP库"),
}

/** How node latency is measured. */
enum class SpeedTestMethod(val title: String) {
    /** An HTTP request to the test URL through the node, run by the core. */
    UrlTest("URL 测试"),

    /** A direct TCP connect to the node's server. */
    TcpPing("TCP 延迟"),
}

/** Light or dark theme chosen by the user. */
enum class Appearance(val title: String) {
    System("跟随系统"),
    Light("浅色"),
    Dark("深色"),
}

/** The UI language: a locale key of the UI's translation file, or [Auto] to follow the system. */
@Serializable
data class AppLanguage(val tag: String) {
    companion object {
        val Auto = AppLanguage("auto")
    }
}

/** Whether the theme is dark: an operator-forced [themeMode] ("light"/"dark") wins, then the user's [appearance]. */
fun resolveDark(appearance: Appearance, themeMode: String?, systemDark: Boolean): Boolean =
    when (themeMode?.trim()?.lowercase()) {
        "light" -> false
        "dark" -> true
        else -> when (appearance) {
            Appearance.System -> systemDark
            Appearance.Light -> false
            Appearance.Dark -> true
        }
    }

/**
 * The effective UI locale key. An explicit [languageTag] is returned as is; "auto" maps the system
 * BCP-47 [systemTag]: any Chinese → "zh-Hans" (the source language, also for an unknown system), else
 * its language subtag ("en-US" → "en").
 */
fun resolveLocaleTag(languageTag: String, systemTag: String): String {
    if (languageTag != AppLanguage.Auto.tag) return languageTag
    val lang = systemTag.trim().substringBefore('-').substringBefore('_').lowercase()
    return if (lang == "zh" || lang.isEmpty() || lang == "und") "zh-Hans" else lang
}
