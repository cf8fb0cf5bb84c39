package win.nextbit.anynetgo.shared.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Reads a sing-box style subscription (`{"outbounds": [...]}`) into [SingBoxNode]s, and holds the
 * routing/DNS/core option types the app persists.
 */
object SingBoxConfigParser {
    /** The subscription as a whole is unusable: not JSON, not an object, or no `outbounds` array. */
    class ParseException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /** The proxy nodes in document order, and one line per malformed or unsupported outbound that was left out. */
    data class Parsed(val nodes: List<SingBoxNode>, val rejected: List<String>)

    /** Outbound types that are not nodes (routing helpers); left out silently. */
    private val HELPER_TYPES = setOf("direct", "block", "dns", "selector", "urltest")

    /** Proxy types that become nodes → their badge label. */
    private val PROXY_LABELS = mapOf(
        "shadowsocks" to "SS", "vmess" to "VMess", "vless" to "VLESS", "trojan" to "Trojan",
        "hysteria2" to "Hysteria2", "tuic" to "TUIC", "http" to "HTTP", "socks" to "SOCKS",
    )

    /** Credential fields each proxy type must carry. */
    private val REQUIRED = mapOf(
        "shadowsocks" to listOf("method", "password"), "vmess" to listOf("uuid"), "vless" to listOf("uuid"),
        "trojan" to listOf("password"), "tuic" to listOf("uuid"),
    )

    private val TRANSPORT_LABELS = mapOf(
        "ws" to "WS", "grpc" to "gRPC", "http" to "H2", "httpupgrade" to "HTTPUpgrade", "quic" to "QUIC",
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parses [json]. Throws [ParseException] when the document is unusable; a malformed outbound (not an
     * object, no or duplicate tag, no server or port, missing credentials, bad `meta`) or one of an
     * unsupported type is skipped and listed in [Parsed.rejected]. An optional `meta` object per outbound
     * (`{"country": "jp", "tags": [...]}`) becomes [SingBoxNode.meta] and is removed from the raw outbound.
     */
    fun parse(json: String): Parsed {
        val root = try {
            this.json.parseToJsonElement(json)
        } catch (e: SerializationException) {
            throw ParseException("subscription is not JSON", e)
        }
        val outbounds = ((root as? JsonObject)?.get("outbounds") as? JsonArray)
            ?: throw ParseException("subscription has no outbounds array")
        val nodes = mutableListOf<SingBoxNode>()
        val rejected = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        outbounds.forEachIndexed { i, element ->
            val ob = element as? JsonObject
            if (ob == null) {
                rejected += "outbound #$i is not an object"
                return@forEachIndexed
            }
            val tag = ob.string("tag")
            val type = ob.string("type")
            when {
                type in HELPER_TYPES -> {}
                tag.isNullOrBlank() -> rejected += "outbound #$i has no tag"
                !seen.add(tag) -> rejected += "$tag: duplicate tag"
                else -> node(tag, type.orEmpty(), ob).fold({ nodes += it }, { rejected += "$tag: ${it.message}" })
            }
        }
        return Parsed(nodes, rejected)
    }

    private fun node(tag: String, type: String, ob: JsonObject): Result<SingBoxNode> = runCatching {
        val label = PROXY_LABELS[type] ?: error("unsupported type ${type.ifEmpty { "(none)" }}")
        val server = ob.string("server")?.takeIf { it.isNotBlank() } ?: error("no server")
        val port = (ob["server_port"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            ?.takeIf { it in 1..65535 } ?: error("no valid server_port")
        REQUIRED[type].orEmpty().firstOrNull { ob.string(it).isNullOrEmpty() }?.let { error("no $it") }
        val meta = ob["meta"]?.let {
            try {
                this.json.decodeFromJsonElement(NodeMeta.serializer(), it)
            } catch (e: IllegalArgumentException) {
                error("bad meta")
            }
        } ?: NodeMeta()
        val transports = buildList {
            add(label)
            ((ob["transport"] as? JsonObject)?.string("type"))?.let { add(TRANSPORT_LABELS[it] ?: it.uppercase()) }
            val tls = ob["tls"] as? JsonObject
            if (tls?.bool("enabled") == true) add(if ((tls["reality"] as? JsonObject)?.bool("enabled") == true) "Reality" else "TLS")
        }
        SingBoxNode(
            tag = tag, type = type, server = server, serverPort = port, displayName = NodeDisplay.name(tag),
            transports = transports, tags = meta.tags, meta = meta, outbound = JsonObject(ob - "meta"),
        )
    }

    private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.bool(key: String): Boolean? = (get(key) as? JsonPrimitive)?.booleanOrNull

    /** A user routing rule: traffic matching [kind]/[value] takes [policy]. For [Kind.GEO] the value is a rule-set tag such as `geoip-jp` or `geosite-cn`. */
    @Serializable
    data class CustomRule(val kind: Kind, val value: String, val policy: Policy) {
        enum class Kind(val title: String) {
            GEO("规则集"),
            DOMAIN("域名"),
            DOMAIN_SUFFIX("域名后缀"),
            DOMAIN_KEYWORD("域名关键字"),
            IP_CIDR("IP 段"),
        }

        enum class Policy(val title: String) {
            DIRECT("直连"),
            PROXY("代理"),
            BLOCK("拦截"),
        }

        /** True when this rule takes the home region ([homeTags], its rule-set tags) off the direct route. */
        fun overridesHomeRegion(homeTags: List<String>): Boolean =
            kind == Kind.GEO && value in homeTags && policy != Policy.DIRECT
    }

    /** Preset resolvers for foreign domains (queried through the proxy). */
    enum class ForeignDNS(val title: String, val server: String) {
        CLOUDFLARE("Cloudflare · DoH", "https://cloudflare-dns.com/dns-query"),
        GOOGLE("Google · DoH", "https://dns.google/dns-query"),
        QUAD9("Quad9 · DoH", "https://dns.quad9.net/dns-query"),
    }

    /** The TUN inbound's network stack (sing-box `stack` = lowercase name). */
    enum class TunStack(val title: String) {
        GVISOR("gVisor"),
        SYSTEM("System"),
        MIXED("Mixed"),
    }

    /** A chain proxy every node's traffic goes through first; inactive while [server] is blank. */
    @Serializable
    data class FrontProxy(
        val type: ProxyType = ProxyType.SOCKS,
        val server: String = "",
        val port: Int = 1080,
        val username: String = "",
        val password: String = "",
    ) {
        enum class ProxyType(val title: String) {
            SOCKS("SOCKS5"),
            HTTP("HTTP"),
        }

        val isActive: Boolean get() = server.isNotBlank() && port in 1..65535
    }
}
