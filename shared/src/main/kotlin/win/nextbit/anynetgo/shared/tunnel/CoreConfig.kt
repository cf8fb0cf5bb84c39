package win.nextbit.anynetgo.shared.tunnel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.DnsSettings.DomesticMode
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.TunStack
import win.nextbit.anynetgo.shared.config.SingBoxNode

/** What the user chose that goes into the core config. */
data class CoreOptions(
    val nodes: List<SingBoxNode>,
    /** Tag of the selected node; null, [CoreConfig.AUTO] or an unknown tag = the auto group. */
    val selected: String? = null,
    /** Clash mode: "rule", "global" or "direct". */
    val mode: String = "rule",
    /** URL the auto group tests its members with. */
    val urlTestUrl: String,
    val dns: DnsSettings = DnsSettings(),
    val tunStack: TunStack = TunStack.GVISOR,
    val ipv6: Boolean = false,
    /** Auto group switches only to a member faster by more than this many ms. */
    val tolerance: Int = 50,
    val multiplex: Boolean = false,
    /** Port of the LAN-shared proxy inbound on 0.0.0.0; null = no LAN share. */
    val lanSharePort: Int? = null,
    val frontProxy: FrontProxy = FrontProxy(),
    val customRules: List<CustomRule> = emptyList(),
    /** Rule-set tags of the home region, routed direct. */
    val homeRegionTags: List<String> = emptyList(),
    val logLevel: String = "info",
    val logEnabled: Boolean = false,
)

/** What one run of the core gets: local ports, the controller secret and the rule sets present (tag → absolute path). */
data class CoreRuntime(val mixedPort: Int, val apiPort: Int, val secret: String, val ruleSets: Map<String, String>)

/** Builds the sing-box config of the tunnel from [CoreOptions] and [CoreRuntime]. */
object CoreConfig {
    /** Tags of the node selector, the auto (lowest latency) group and the front proxy outbound. */
    const val PROXY = "proxy"
    const val AUTO = "auto"
    const val FRONT = "front"

    /** Domestic resolver of the built-in template ([DomesticMode.TEMPLATE]). */
    const val TEMPLATE_DNS = "https://223.5.5.5/dns-query"

    /** Node types that take `multiplex` (VLESS only without `flow`). */
    private val MUX_TYPES = setOf("shadowsocks", "vmess", "trojan", "vless")

    fun build(o: CoreOptions, r: CoreRuntime): JsonObject = buildJsonObject {
        val home = o.homeRegionTags.filter { it in r.ruleSets }
        putJsonObject("log") { put("level", o.logLevel); put("disabled", !o.logEnabled); put("timestamp", true) }
        put("dns", dns(o.dns, o.ipv6, home))
        putJsonArray("inbounds") {
            addJsonObject {
                put("type", "tun"); put("tag", "tun-in")
                putJsonArray("address") { add("172.19.0.1/30"); if (o.ipv6) add("fdfe:dcba:9876::1/126") }
                put("auto_route", true); put("strict_route", true); put("stack", o.tunStack.name.lowercase())
            }
            addJsonObject { put("type", "mixed"); put("tag", "mixed-in"); put("listen", "127.0.0.1"); put("listen_port", r.mixedPort) }
            o.lanSharePort?.let { port ->
                addJsonObject { put("type", "mixed"); put("tag", "lan-in"); put("listen", "0.0.0.0"); put("listen_port", port) }
            }
        }
        putJsonArray("outbounds") {
            val tags = o.nodes.map { it.tag }
            addJsonObject {
                put("type", "selector"); put("tag", PROXY)
                putJsonArray("outbounds") { add(AUTO); tags.forEach { add(it) } }
                put("default", o.selected?.takeIf { it in tags } ?: AUTO)
            }
            addJsonObject {
                put("type", "urltest"); put("tag", AUTO)
                putJsonArray("outbounds") { tags.forEach { add(it) } }
                put("url", o.urlTestUrl); put("tolerance", o.tolerance)
            }
            o.nodes.forEach { add(node(it, o)) }
            if (o.frontProxy.isActive) add(front(o.frontProxy))
            addJsonObject { put("type", "direct"); put("tag", "direct") }
            addJsonObject { put("type", "block"); put("tag", "block") }
        }
        put("route", route(o.customRules, home, r.ruleSets))
        putJsonObject("experimental") {
            putJsonObject("clash_api") {
                put("external_controller", "127.0.0.1:${r.apiPort}"); put("secret", r.secret); put("default_mode", o.mode)
            }
        }
    }

    /** Foreign queries go through the proxy, domestic ones (home-region sites, direct mode, node addresses) direct; a forced DoH server takes all. */
    private fun dns(d: DnsSettings, ipv6: Boolean, home: List<String>) = buildJsonObject {
        val doh = d.allDohServer.trim().takeIf { d.allDohEnabled && it.isNotEmpty() }
        val domestic = when (d.domesticMode) {
            DomesticMode.TEMPLATE -> TEMPLATE_DNS
            DomesticMode.SYSTEM -> "local"
            DomesticMode.CUSTOM -> d.domesticCustom.trim().ifEmpty { TEMPLATE_DNS }
        }
        putJsonArray("servers") {
            addJsonObject {
                put("tag", "dns-remote"); put("address", doh ?: d.foreignCustom.trim().ifEmpty { d.foreignPreset.server })
                put("address_resolver", "dns-local"); put("detour", PROXY)
            }
            if (doh == null && domestic != "local") {
                addJsonObject { put("tag", "dns-direct"); put("address", domestic); put("address_resolver", "dns-local"); put("detour", "direct") }
            }
            addJsonObject { put("tag", "dns-local"); put("address", "local") }
        }
        val direct = if (doh == null && domestic != "local") "dns-direct" else "dns-local"
        putJsonArray("rules") {
            addJsonObject { put("outbound", "any"); put("server", direct) }
            if (doh == null) {
                addJsonObject { put("clash_mode", "direct"); put("server", direct) }
                addJsonObject { put("clash_mode", "global"); put("server", "dns-remote") }
                val sites = home.filter { it.startsWith("geosite-") }
                if (sites.isNotEmpty()) addJsonObject { putJsonArray("rule_set") { sites.forEach { add(it) } }; put("server", direct) }
            }
        }
        put("final", "dns-remote")
        put("strategy", if (ipv6) "prefer_ipv4" else "ipv4_only")
    }

    /** Clash-mode rules, the custom rules in order, then the home region direct; rule sets only when present. */
    private fun route(rules: List<CustomRule>, home: List<String>, present: Map<String, String>) = buildJsonObject {
        val used = LinkedHashSet<String>()
        putJsonArray("rules") {
            addJsonObject { put("action", "sniff") }
            addJsonObject { put("protocol", "dns"); put("action", "hijack-dns") }
            addJsonObject { put("clash_mode", "direct"); put("outbound", "direct") }
            addJsonObject { put("clash_mode", "global"); put("outbound", PROXY) }
            rules.forEach { rule ->
                val key = when (rule.kind) {
                    CustomRule.Kind.GEO -> if (rule.value in present) "rule_set".also { used += rule.value } else return@forEach
                    CustomRule.Kind.DOMAIN -> "domain"
                    CustomRule.Kind.DOMAIN_SUFFIX -> "domain_suffix"
                    CustomRule.Kind.DOMAIN_KEYWORD -> "domain_keyword"
                    CustomRule.Kind.IP_CIDR -> "ip_cidr"
                }
                addJsonObject { putJsonArray(key) { add(rule.value) }; put("outbound", rule.policy.name.lowercase()) }
            }
            if (home.isNotEmpty()) {
                used += home
                addJsonObject { putJsonArray("rule_set") { home.forEach { add(it) } }; put("outbound", "direct") }
            }
        }
        putJsonArray("rule_set") {
            used.forEach { tag ->
                addJsonObject { put("type", "local"); put("tag", tag); put("format", "source"); put("path", present.getValue(tag)) }
            }
        }
        put("final", PROXY)
        put("auto_detect_interface", true)
    }

    /** The node's own outbound, chained through the front proxy and multiplexed when chosen. */
    private fun node(n: SingBoxNode, o: CoreOptions) = JsonObject(buildMap {
        putAll(n.outbound)
        if (o.frontProxy.isActive) put("detour", JsonPrimitive(FRONT))
        val flow = (n.outbound["flow"] as? JsonPrimitive)?.content.orEmpty()
        if (o.multiplex && n.type in MUX_TYPES && flow.isEmpty()) {
            put("multiplex", buildJsonObject { put("enabled", true); put("protocol", "h2mux") })
        }
    })

    private fun front(p: FrontProxy) = buildJsonObject {
        val socks = p.type == FrontProxy.ProxyType.SOCKS
        put("type", if (socks) "socks" else "http"); put("tag", FRONT)
        put("server", p.server.trim()); put("server_port", p.port)
        if (socks) put("version", "5")
        if (p.username.isNotEmpty()) { put("username", p.username); put("password", p.password) }
    }
}
