// The panel stand-in's own data (sites, accounts, nodes, notices, update feed, rule sets): built in, or read from a
// JSON file of the same shape (`stubs/panel <port> <data.json>`; a top-level key left out keeps the built-in value).
package win.nextbit.anynetgo.stubs.panel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

private const val GIB = 1L shl 30

/** A colour as the site lookup sends it: hex strings "#RRGGBB"; a light/dark pair, or one value for both. */
@Serializable
data class ColorSpec(val value: String? = null, val light: String? = null, val dark: String? = null)

/** A built-in account; its plan expires `expiresInDays` after the server starts (negative = already expired). */
@Serializable
data class AccountData(
    val email: String, val password: String, val plan: String, val usedBytes: Long, val totalBytes: Long,
    val expiresInDays: Int, val inviteCode: String,
)

/** A plan the shop page offers. */
@Serializable
data class PlanData(val name: String, val totalBytes: Long, val days: Int, val price: String)

/** One operator site, keyed by its (lower-case) code. `logo` is a base64 PNG. */
@Serializable
data class SiteData(
    val code: String, val name: String, val nameLocalized: Map<String, String> = emptyMap(), val subtitle: String = "",
    val logo: String? = null, val locked: Boolean = false, val lockReason: String? = null,
    val primaryColor: ColorSpec? = null, val themeColors: Map<String, ColorSpec> = emptyMap(), val themeMode: String? = null,
    val allowPurchases: Boolean = true, val degraded: Boolean = false, val openMode: String = "inapp",
    val pages: List<String> = listOf("support", "invite", "traffic", "shop", "overview", "notices"),
    val plans: List<PlanData> = emptyList(), val accounts: List<AccountData> = emptyList(),
)

/** A node of the subscription: `fields` are its type-specific sing-box outbound fields. Address and port are given
 *  at start (127.0.0.11, .12, … in list order); an unreachable node gets a port nothing listens on. */
@Serializable
data class NodeData(val tag: String, val type: String, val country: String, val reachable: Boolean = true, val fields: JsonObject = JsonObject(emptyMap()))

/** A notice, published `ageHours` before the server started. */
@Serializable
data class NoticeData(val title: String, val body: String, val ageHours: Int)

/** The latest desktop release. */
@Serializable
data class UpdateData(val version: String, val notes: String, val mandatory: Boolean = false)

/** A rule set's own entries; `geoip-<cc>` sets also get the addresses of the nodes in country <cc>. */
@Serializable
data class RuleSetData(val tag: String, val ipCidr: List<String> = emptyList(), val domainSuffix: List<String> = emptyList())

@Serializable
data class PanelData(
    val sites: List<SiteData> = BUILTIN_SITES,
    val nodes: List<NodeData> = BUILTIN_NODES,
    val notices: List<NoticeData> = BUILTIN_NOTICES,
    val update: UpdateData = UpdateData("1.3.0", "· 新增设备扫码登录\n· 节点测速更准确\n· 修复若干问题"),
    val ruleSets: List<RuleSetData> = BUILTIN_RULE_SETS,
)

/** English and Chinese country names for the geo database and the pages. */
internal val COUNTRY_NAMES = mapOf(
    "CN" to ("China" to "中国"), "JP" to ("Japan" to "日本"), "US" to ("United States" to "美国"),
    "HK" to ("Hong Kong" to "香港"), "SG" to ("Singapore" to "新加坡"), "GB" to ("United Kingdom" to "英国"),
    "KR" to ("South Korea" to "韩国"), "TW" to ("Taiwan" to "台湾"), "DE" to ("Germany" to "德国"),
)

/** A plain geometric logo (rounded square, ring) in [rgb], as a base64 PNG. */
private fun logoPng(rgb: Int): String {
    val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
    with(img.createGraphics()) {
        setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        color = Color(rgb); fillRoundRect(0, 0, 96, 96, 28, 28)
        color = Color.WHITE; fillOval(22, 22, 52, 52)
        color = Color(rgb); fillOval(34, 34, 28, 28)
        dispose()
    }
    return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
}

private val BUILTIN_SITES = listOf(
    SiteData(
        code = "demo", name = "云帆加速", nameLocalized = mapOf("zh-Hans" to "云帆加速", "zh-Hant" to "雲帆加速", "en" to "CloudSail"),
        subtitle = "稳定 · 高速 · 安全", logo = logoPng(0x2563EB),
        primaryColor = ColorSpec(value = "#2563EB", light = "#2563EB", dark = "#60A5FA"),
        themeColors = mapOf(
            "accent" to ColorSpec(value = "#7C3AED"), "success" to ColorSpec(value = "#16A34A"),
            "warning" to ColorSpec(value = "#F59E0B"), "danger" to ColorSpec(light = "#DC2626", dark = "#F87171"),
            "connected" to ColorSpec(value = "#22C55E"),
        ),
        plans = listOf(PlanData("标准套餐", 100 * GIB, 30, "¥15"), PlanData("高级套餐", 300 * GIB, 30, "¥35"), PlanData("年付套餐", 500 * GIB, 365, "¥168")),
        accounts = listOf(
            AccountData("demo@example.com", "demo1234", "标准套餐", 12 * GIB + GIB / 2, 100 * GIB, 30, "CLOUD2025"),
            AccountData("expired@example.com", "demo1234", "标准套餐", 3 * GIB, 100 * GIB, -2, "EXPIRED1"),
        ),
    ),
    SiteData(
        code = "night", name = "夜航", nameLocalized = mapOf("zh-Hans" to "夜航", "en" to "Night Voyage"), subtitle = "专线加速",
        primaryColor = ColorSpec(value = "#0EA5E9"), themeMode = "dark", allowPurchases = false, degraded = true, openMode = "browser",
        pages = listOf("support", "traffic", "notices"),
        accounts = listOf(AccountData("night@example.com", "night1234", "年付套餐", 40 * GIB, 500 * GIB, 300, "NIGHT001")),
    ),
    SiteData(code = "closed", name = "停运站点", locked = true, lockReason = "该站点已暂停服务，请联系您的服务商"),
)

private fun fields(block: JsonObjectBuilder.() -> Unit) = buildJsonObject(block)

private val BUILTIN_NODES = listOf(
    NodeData("🇯🇵 Tokyo 01", "shadowsocks", "JP", fields = fields { put("method", "aes-256-gcm"); put("password", "tokyo-01-secret") }),
    NodeData("🇯🇵 Osaka 02 IPLC", "vmess", "JP", fields = fields {
        put("uuid", "5f0c3f4e-9a43-4c1e-8a52-0d7a3c1b2e01"); put("security", "auto"); put("alter_id", 0)
        putJsonObject("transport") { put("type", "ws"); put("path", "/ray") }
    }),
    NodeData("🇺🇸 Los Angeles 01", "trojan", "US", fields = fields {
        put("password", "la-01-secret")
        putJsonObject("tls") { put("enabled", true); put("server_name", "localhost"); put("insecure", true) }
        putJsonObject("transport") { put("type", "grpc"); put("service_name", "TunService") }
    }),
    NodeData("🇭🇰 Hong Kong 01 IPLC", "vless", "HK", fields = fields {
        put("uuid", "8b2d6a1c-3f5e-4d7a-9c0b-1e2f3a4b5c6d"); put("flow", "xtls-rprx-vision")
        putJsonObject("tls") { put("enabled", true); put("server_name", "localhost"); put("insecure", true) }
    }),
    NodeData("🇸🇬 Singapore 01", "shadowsocks", "SG", fields = fields { put("method", "chacha20-ietf-poly1305"); put("password", "sg-01-secret") }),
    NodeData("🇰🇷 Seoul 01 ws", "vmess", "KR", fields = fields {
        put("uuid", "c1d2e3f4-a5b6-4c7d-8e9f-0a1b2c3d4e5f"); put("security", "auto"); put("alter_id", 0)
        putJsonObject("transport") { put("type", "ws"); put("path", "/seoul") }
    }),
    NodeData("🇬🇧 London 01", "trojan", "GB", reachable = false, fields = fields {
        put("password", "uk-01-secret")
        putJsonObject("tls") { put("enabled", true); put("server_name", "localhost"); put("insecure", true) }
    }),
)

private val BUILTIN_NOTICES = listOf(
    NoticeData("春节期间客服时间调整", "春节期间在线客服时间调整为 10:00–18:00，节后恢复正常。", 72),
    NoticeData("新增首尔节点", "已上线首尔节点，欢迎体验。", 2),
)

private val BUILTIN_RULE_SETS = listOf(
    RuleSetData("geoip-cn", ipCidr = listOf("1.0.1.0/24", "1.0.2.0/23", "1.0.8.0/21", "36.96.0.0/11", "114.80.0.0/12", "223.0.0.0/12", "240e::/18")),
    RuleSetData("geoip-jp", ipCidr = listOf("1.0.16.0/20", "1.33.0.0/16", "126.0.0.0/8")),
    RuleSetData("geoip-us", ipCidr = listOf("3.0.0.0/9", "8.0.0.0/9", "2600::/12")),
    RuleSetData("geoip-hk", ipCidr = listOf("1.36.0.0/14", "42.2.0.0/15")),
    RuleSetData("geoip-sg", ipCidr = listOf("8.128.0.0/10", "101.32.0.0/15")),
    RuleSetData("geosite-cn", domainSuffix = listOf("cn", "baidu.com", "qq.com", "taobao.com", "bilibili.com", "163.com")),
    RuleSetData("geosite-google", domainSuffix = listOf("google.com", "googleapis.com", "gstatic.com", "youtube.com", "ytimg.com", "ggpht.com")),
    RuleSetData("geosite-netflix", domainSuffix = listOf("netflix.com", "netflix.net", "nflxvideo.net", "nflximg.net", "nflxext.com")),
    RuleSetData("geosite-telegram", ipCidr = listOf("91.108.4.0/22", "149.154.160.0/20"), domainSuffix = listOf("telegram.org", "t.me")),
    RuleSetData("geosite-openai", domainSuffix = listOf("openai.com", "chatgpt.com", "oaistatic.com")),
)

/** A rule set in sing-box source format (version 1): one rule per kind of entry. */
internal fun ruleSetJson(ipCidr: List<String>, domainSuffix: List<String>) = buildJsonObject {
    put("version", 1)
    putJsonArray("rules") {
        if (domainSuffix.isNotEmpty()) addJsonObject { putJsonArray("domain_suffix") { domainSuffix.forEach { add(it) } } }
        if (ipCidr.isNotEmpty()) addJsonObject { putJsonArray("ip_cidr") { ipCidr.forEach { add(it) } } }
    }
}
