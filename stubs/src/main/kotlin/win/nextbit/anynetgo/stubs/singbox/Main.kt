// Stands in for the proxy core, a sing-box executable the app runs as `sing-box run -c <config.json>`.
// Serves only what the app reads from a core: `version`, log lines on stdout, HTTP proxy inbounds (`mixed`/`http`)
// that forward directly to the target while counting bytes, and the Clash-style API (ClashApi.kt) with traffic
// totals, outbound/selector state, timed TCP-connect delay tests and the routing mode. Routing and node
// protocols are not carried out: all proxied traffic goes direct.
package win.nextbit.anynetgo.stubs.singbox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import sun.misc.Signal
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.system.exitProcess

const val VERSION = "1.11.0-stub"

/** Log levels in rising order, as `log.level` names them. */
private val LEVELS = listOf("trace", "debug", "info", "warn", "error", "fatal", "panic")
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Writes `<date> <time> LEVEL component: message` lines on stdout at or above the configured level. */
class Log(level: String, private val disabled: Boolean) {
    private val min = LEVELS.indexOf(level).also { require(it >= 0) { "unknown log level: $level" } }
    fun at(level: String, component: String, msg: String) {
        if (!disabled && LEVELS.indexOf(level) >= min) line(level, "$component: $msg")
    }
    fun debug(c: String, m: String) = at("debug", c, m)
    fun info(c: String, m: String) = at("info", c, m)
    fun warn(c: String, m: String) = at("warn", c, m)
    companion object {
        @Synchronized fun line(level: String, text: String) {
            println("${TIME.format(LocalDateTime.now())} ${level.uppercase()} $text")
            System.out.flush()
        }
    }
}

class Inbound(val type: String, val tag: String, val listen: String, val port: Int)

/** An outbound; [members]/[now] only for `selector` and `urltest` groups, [server]/[port] only for nodes. */
class Outbound(
    val type: String, val tag: String, val members: List<String>,
    val server: String?, val port: Int?, val tolerance: Long,
) {
    @Volatile var now: String? = null
}

class Config(
    val log: Log, val inbounds: List<Inbound>, val outbounds: Map<String, Outbound>,
    val controller: String?, val secret: String, val mode: String,
)

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
private fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.int

/** Reads the sections of a sing-box config this stand-in uses; throws on anything it can't use. */
fun parseConfig(text: String): Config {
    val root = Json.parseToJsonElement(text).jsonObject
    val logCfg = root["log"]?.jsonObject ?: JsonObject(emptyMap())
    val log = Log(logCfg.str("level") ?: "info", logCfg["disabled"]?.jsonPrimitive?.booleanOrNull ?: false)
    val inbounds = root["inbounds"]?.jsonArray.orEmpty().map { it.jsonObject }.map {
        val type = it.str("type") ?: error("inbound without type")
        val tag = it.str("tag") ?: type
        // A `mixed` inbound gets only the HTTP proxy in this stub, while in sing-box it also
        // accepts SOCKS on the same port.
        if (type == "mixed" || type == "http") {
            Inbound(type, tag, it.str("listen") ?: "127.0.0.1", it.int("listen_port") ?: error("inbound/$type[$tag]: missing listen_port"))
        } else Inbound(type, tag, "", 0)
    }
    val outbounds = LinkedHashMap<String, Outbound>()
    root["outbounds"]?.jsonArray.orEmpty().map { it.jsonObject }.forEach {
        val type = it.str("type") ?: error("outbound without type")
        val tag = it.str("tag") ?: type
        val members = it["outbounds"]?.jsonArray?.map { m -> m.jsonPrimitive.content }.orEmpty()
        val o = Outbound(type, tag, members, it.str("server"), it.int("server_port"), it.int("tolerance")?.toLong() ?: 50)
        if (type == "selector" || type == "urltest") {
            require(members.isNotEmpty()) { "outbound/$type[$tag]: missing outbounds" }
            o.now = it.str("default") ?: members.first()
            require(o.now in members) { "outbound/$type[$tag]: default outbound not found: ${o.now}" }
        }
        require(outbounds.put(tag, o) == null) { "duplicate outbound tag: $tag" }
    }
    outbounds.values.forEach { o ->
        o.members.forEach { require(it in outbounds) { "outbound/${o.type}[${o.tag}]: outbound not found: $it" } }
    }
    val api = root["experimental"]?.jsonObject?.get("clash_api")?.jsonObject
    return Config(log, inbounds, outbounds, api?.str("external_controller"), api?.str("secret") ?: "",
        api?.str("default_mode")?.lowercase() ?: "rule")
}

/** Byte totals over all inbounds: up = client→target, down = target→client. */
object Traffic {
    val up = AtomicLong()
    val down = AtomicLong()
}

/** An HTTP proxy inbound (CONNECT tunnels and absolute-URI requests) that connects straight to the target. */
class HttpInbound(private val inbound: Inbound, private val log: Log) {
    private val name = "inbound/${inbound.type}[${inbound.tag}]"
    val server = ServerSocket().apply {
        try { bind(InetSocketAddress(inbound.listen, inbound.port)) } catch (e: IOException) {
            throw IOException("$name: listen tcp ${inbound.listen}:${inbound.port}: ${e.message}")
        }
    }

    fun start() {
        log.info(name, "tcp server started at ${inbound.listen}:${server.localPort}")
        thread(name = name) {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val input = BufferedInputStream(client.getInputStream())
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val req = lines[0].split(" ")
        if (req.size < 3) return
        val (method, target, version) = req
        val connect = method == "CONNECT"
        val (host, port) = if (connect) {
            target.substringBeforeLast(':').removeSurrounding("[", "]") to (target.substringAfterLast(':').toIntOrNull() ?: 443)
        } else {
            val uri = runCatching { URI(target) }.getOrNull()
            if (uri?.scheme != "http" || uri.host == null) return reply(client, "400 Bad Request")
            uri.host.removeSurrounding("[", "]") to (if (uri.port == -1) 80 else uri.port)
        }
        log.info(name, "inbound connection from ${client.remoteSocketAddress} to $host:$port")
        val upstream = try { Socket(host, port) } catch (e: IOException) {
            log.at("error", name, "connect to $host:$port: ${e.message}")
            return reply(client, "502 Bad Gateway")
        }
        log.info("outbound/direct[direct]", "outbound connection to $host:$port")
        var up = 0L
        var down = 0L
        upstream.use {
            if (connect) {
                client.getOutputStream().apply { write("$version 200 Connection established\r\n\r\n".toByteArray()); flush() }
            } else {
                // Origin-form request line; one request per connection, so hop-by-hop headers become `Connection: close`.
                val uri = URI(target)
                val path = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                val hop = setOf("proxy-connection", "connection", "keep-alive")
                val headers = lines.drop(1).filter { it.isNotEmpty() && it.substringBefore(':').trim().lowercase() !in hop }
                val bytes = (listOf("$method $path $version") + headers + "Connection: close" + "" + "").joinToString("\r\n").toByteArray()
                upstream.getOutputStream().write(bytes)
                Traffic.up.addAndGet(bytes.size.toLong())
                up = bytes.size.toLong()
            }
            val back = thread(isDaemon = true) { down = pump(upstream.getInputStream(), client, upstream, Traffic.down) }
            up += pump(input, upstream, client, Traffic.up)
            back.join()
        }
        log.debug(name, "connection to $host:$port closed: up $up B, down $down B")
    }

    /** Copies [from] into [to] until end of stream, adding the bytes to [total]; an error closes both sides. */
    private fun pump(from: InputStream, to: Socket, other: Socket, total: AtomicLong): Long {
        val buf = ByteArray(16384)
        var count = 0L
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.getOutputStream().write(buf, 0, n)
                count += n
                total.addAndGet(n.toLong())
            }
            runCatching { to.shutdownOutput() }
        } catch (_: IOException) {
            to.close(); other.close()
        }
        return count
    }

    private fun reply(client: Socket, status: String) =
        runCatching { client.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()) }.let { }

    /** The request head up to the blank line (at most 64 KiB), or null if the client closed first. */
    private fun readHead(input: InputStream): String? {
        val sb = StringBuilder()
        while (!sb.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0 || sb.length > 65536) return null
            sb.append(b.toChar())
        }
        return sb.removeSuffix("\r\n\r\n").toString()
    }
}

fun main(args: Array<String>) {
    // `version` prints only the version line here, while sing-box follows it with build details.
    // `run` reads only `-c` and ignores other flags that sing-box accepts.
    when (args.firstOrNull()) {
        "version" -> println("sing-box version $VERSION")
        "run" -> run(args.toList().let { a -> a.getOrNull(a.indexOf("-c") + 1).takeIf { "-c" in a } ?: "config.json" })
        else -> { System.err.println("usage: sing-box version | sing-box run -c <config.json>"); exitProcess(2) }
    }
}

private fun fatal(msg: String): Nothing {
    Log.line("fatal", msg.lines().first { it.isNotBlank() })
    exitProcess(1)
}

private fun run(path: String) {
    val cfg = try { parseConfig(File(path).readText()) } catch (e: Exception) { fatal("decode config at $path: ${e.message}") }
    val log = cfg.log
    val closers = mutableListOf<() -> Unit>()
    try {
        cfg.inbounds.forEach { ib ->
            if (ib.type == "mixed" || ib.type == "http") {
                HttpInbound(ib, log).also { closers += { it.server.close() } }.start()
            } else log.warn("inbound/${ib.type}[${ib.tag}]", "ignored: this stand-in serves only mixed/http inbounds")
        }
        cfg.controller?.let { ctl -> ClashApi(cfg, ctl).also { closers += { it.stop() } }.start() }
    } catch (e: Exception) {
        closers.forEach { it() }
        fatal("start service: ${e.message}")
    }
    log.info("sing-box", "sing-box $VERSION started")
    val done = CountDownLatch(1)
    listOf("TERM", "INT").forEach { sig ->
        Signal.handle(Signal(sig)) {
            log.info("sing-box", "sing-box closing")
            closers.forEach { c -> runCatching { c() } }
            done.countDown()
        }
    }
    done.await()
    exitProcess(0)
}
