// Stands in for the proxy core's Clash-style controller API (`experimental.clash_api` of a sing-box config):
// GET /version, GET /connections (byte totals), GET /proxies, GET /proxies/{tag}/delay (timed TCP connect to the
// node's server:server_port), PUT /proxies/{selector}, GET and PATCH /configs (the mode). Bearer secret when set.
package win.nextbit.anynetgo.stubs.singbox

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Names the Clash API gives outbound types; other types are shown as the config names them. */
private val CLASH_TYPES = mapOf(
    "selector" to "Selector", "urltest" to "URLTest", "direct" to "Direct", "block" to "Reject",
    "shadowsocks" to "Shadowsocks", "vmess" to "VMess", "vless" to "VLESS", "trojan" to "Trojan",
    "hysteria2" to "Hysteria2", "tuic" to "TUIC", "socks" to "Socks", "http" to "HTTP",
)

/**
 * Every request goes through handle, which checks the bearer secret first, splits the raw path
 * into URL-decoded segments and dispatches on method and segments. Selector choices and urltest
 * results are written into the shared Outbound.now that GET /proxies reads back. The routing mode
 * lives in a volatile field seeded from the config. The cached daemon pool runs both the HTTP
 * handlers and the parallel member tests of urltest groups.
 */
class ClashApi(private val cfg: Config, controller: String) {
    private val log = cfg.log
    private val pool = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    private val server = try {
        HttpServer.create(InetSocketAddress(controller.substringBeforeLast(':').removeSurrounding("[", "]"), controller.substringAfterLast(':').toInt()), 0)
    } catch (e: IOException) {
        throw IOException("clash-api: listen tcp $controller: ${e.message}")
    }.apply { executor = pool; createContext("/") { ex -> ex.use { handle(it) } } }
    @Volatile private var mode = cfg.mode

    fun start() {
        server.start()
        log.info("clash-api", "restful api listening at ${server.address.hostString}:${server.address.port}")
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (cfg.secret.isNotEmpty() && ex.requestHeaders.getFirst("Authorization") != "Bearer ${cfg.secret}") {
            return send(ex, 401, message("Unauthorized"))
        }
        val parts = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val method = ex.requestMethod
        when {
            method == "GET" && parts == listOf("version") -> send(ex, 200, buildJsonObject { put("version", VERSION) })
            method == "GET" && parts == listOf("connections") -> send(ex, 200, buildJsonObject {
                // The connections list is always empty in this stub; the Clash API lists the open
                // connections there. Only the two byte totals are real.
                put("uploadTotal", Traffic.up.get()); put("downloadTotal", Traffic.down.get()); putJsonArray("connections") {}
            })
            method == "GET" && parts == listOf("proxies") -> send(ex, 200, buildJsonObject {
                putJsonObject("proxies") { cfg.outbounds.values.forEach { o -> put(o.tag, proxy(o)) } }
            })
            method == "GET" && parts.size == 3 && parts[0] == "proxies" && parts[2] == "delay" -> delayTest(ex, parts[1])
            method == "PUT" && parts.size == 2 && parts[0] == "proxies" -> select(ex, parts[1])
            method == "GET" && parts == listOf("configs") -> send(ex, 200, buildJsonObject { put("mode", mode) })
            method == "PATCH" && parts == listOf("configs") -> {
                val m = body(ex)?.get("mode")?.jsonPrimitive?.contentOrNull?.lowercase()
                if (m != null && m !in setOf("rule", "global", "direct")) return send(ex, 400, message("unknown mode: $m"))
                if (m != null && m != mode) { mode = m; log.info("clash-api", "updated mode: $m") }
                send(ex, 204, null)
            }
            else -> send(ex, 404, message("not found"))
        }
    }

    private fun proxy(o: Outbound) = buildJsonObject {
        put("name", o.tag)
        put("type", CLASH_TYPES[o.type] ?: o.type)
        if (o.type == "selector" || o.type == "urltest") {
            put("now", o.now)
            putJsonArray("all") { o.members.forEach { add(JsonPrimitive(it)) } }
        }
    }

    private fun select(ex: HttpExchange, tag: String) {
        val o = cfg.outbounds[tag] ?: return send(ex, 404, message("outbound not found: $tag"))
        if (o.type != "selector") return send(ex, 400, message("$tag is not a selector"))
        val name = body(ex)?.get("name")?.jsonPrimitive?.contentOrNull
        if (name == null || name !in o.members) return send(ex, 400, message("$name is not a member of $tag"))
        if (o.now != name) { o.now = name; log.info("outbound/selector[$tag]", "selected $name") }
        send(ex, 204, null)
    }

    private fun delayTest(ex: HttpExchange, tag: String) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val timeout = query["timeout"]?.let { it.toIntOrNull() ?: return send(ex, 400, message("bad timeout: $it")) } ?: 5000
        if (tag !in cfg.outbounds) return send(ex, 404, message("outbound not found: $tag"))
        try {
            send(ex, 200, buildJsonObject { put("delay", delay(tag, query["url"], timeout)) })
        } catch (e: IOException) {
            log.debug("clash-api", "delay test of $tag failed: ${e.message}")
            send(ex, 504, message(e.message ?: "delay test failed"))
        }
    }

    /** Milliseconds (rounded up) of a TCP connect to the outbound's server; groups test through their members. */
    private fun delay(tag: String, url: String?, timeout: Int): Long {
        val o = cfg.outbounds.getValue(tag)
        return when (o.type) {
            "selector" -> delay(o.now!!, url, timeout)
            "urltest" -> {
                val runs: List<Pair<String, Future<Long>>> = o.members.map { m -> m to pool.submit<Long> { delay(m, url, timeout) } }
                val ok = runs.mapNotNull { (m, f) -> runCatching { m to f.get() }.getOrNull() }
                val best = ok.minByOrNull { it.second } ?: throw IOException("$tag: all members failed")
                val current = ok.find { it.first == o.now }
                if (current == null || current.second > best.second + o.tolerance) {
                    if (o.now != best.first) log.info("outbound/urltest[$tag]", "selected ${best.first} (${best.second} ms)")
                    o.now = best.first
                }
                best.second
            }
            "block" -> throw IOException("$tag: blocked")
            "direct" -> {
                val u = URI(url ?: throw IOException("$tag: no url to test"))
                connect(u.host ?: throw IOException("$tag: bad url $url"), if (u.port != -1) u.port else if (u.scheme == "https") 443 else 80, timeout)
            }
            else -> connect(o.server ?: throw IOException("$tag: no server"), o.port ?: throw IOException("$tag: no server_port"), timeout)
        }
    }

    private fun connect(host: String, port: Int, timeout: Int): Long = Socket().use {
        val t0 = System.nanoTime()
        try { it.connect(InetSocketAddress(host, port), timeout) } catch (e: IOException) { throw IOException("$host:$port: ${e.message}") }
        (System.nanoTime() - t0 + 999_999) / 1_000_000
    }

    private fun body(ex: HttpExchange) =
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()

    private fun message(text: String) = buildJsonObject { put("message", text) }

    private fun send(ex: HttpExchange, code: Int, body: JsonElement?) {
        if (body == null) return ex.sendResponseHeaders(code, -1)
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
