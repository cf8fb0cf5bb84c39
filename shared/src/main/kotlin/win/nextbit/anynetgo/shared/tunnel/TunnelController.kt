package win.nextbit.anynetgo.shared.tunnel

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** The core did not come up; [fatal] is its last FATAL log message, if it printed one. */
class CoreStartException(val fatal: String?) : Exception(fatal ?: "core did not start")

/**
 * Runs the proxy core [coreExecutable] as `<core> run -c <baseDir>/core/config.json` and talks to its
 * controller API. One core at a time; [start] replaces a running one.
 */
class TunnelController(private val coreExecutable: String, private val baseDir: File) {
    /** The generated config, rewritten by every [start]. */
    val configFile = File(baseDir, "core/config.json")

    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
    @Volatile private var run: Run? = null

    /** Port of the running core's local mixed (HTTP proxy) inbound on 127.0.0.1; null while stopped. */
    val proxyPort: Int? get() = run?.runtime?.mixedPort

    val isRunning: Boolean get() = run?.process?.isAlive == true

    init {
        Runtime.getRuntime().addShutdownHook(Thread { run?.process?.destroy() })
    }

    /**
     * Writes the config for [options] and starts the core; returns once its controller API answers. Every
     * stdout line goes to [onLine]; [onExit] gets the last FATAL message when the core later exits unasked.
     * Throws [CoreStartException] when the core can't be run, exits or doesn't answer in time.
     */
    suspend fun start(options: CoreOptions, onLine: (String) -> Unit = {}, onExit: (fatal: String?) -> Unit = {}) {
        stop()
        val r = withContext(Dispatchers.IO) {
            val runtime = CoreRuntime(freePort(), freePort(), UUID.randomUUID().toString(), ruleSets())
            configFile.parentFile.mkdirs()
            configFile.writeText(CoreConfig.build(options, runtime).toString())
            val process = try {
                ProcessBuilder(coreExecutable, "run", "-c", configFile.absolutePath)
                    .directory(configFile.parentFile).redirectErrorStream(true).start()
            } catch (e: IOException) {
                throw CoreStartException(e.message)
            }
            Run(process, runtime, onLine, onExit).also { run = it }
        }
        val deadline = System.nanoTime() + START_TIMEOUT_MS * 1_000_000
        while (runCatching { call(r, "GET", "/version") }.isFailure) {
            if (!r.process.isAlive || run !== r || System.nanoTime() > deadline) failed(r)
            delay(100)
        }
        if (!r.arm()) failed(r)
    }

    /** Ends a start: the core is stopped, its output read to the end for the FATAL line. */
    private suspend fun failed(r: Run): Nothing {
        if (run === r) run = null
        withContext(Dispatchers.IO) { r.stop(); r.reader.join(2000) }
        throw CoreStartException(r.fatal)
    }

    /** Stops the running core (if any) and waits for it to exit. */
    suspend fun stop() {
        val r = run ?: return
        run = null
        withContext(Dispatchers.IO) { r.stop() }
    }

    /** A GET of the controller API, e.g. `/proxies` or `/configs`. */
    suspend fun get(path: String): JsonObject = Json.parseToJsonElement(call(current(), "GET", path)).jsonObject

    /** Switches the node selector to [tag] (a node or [CoreConfig.AUTO]). */
    suspend fun select(tag: String) {
        call(current(), "PUT", "/proxies/${CoreConfig.PROXY}", buildJsonObject { put("name", tag) }.toString())
    }

    /** Switches the clash mode ("rule", "global", "direct"). */
    suspend fun setMode(mode: String) {
        call(current(), "PATCH", "/configs", buildJsonObject { put("mode", mode) }.toString())
    }

    /** The core's delay test of outbound [tag] against [url] in ms; null when it failed. */
    suspend fun delay(tag: String, url: String, timeoutMs: Int): Int? = runCatching {
        get("/proxies/${enc(tag)}/delay?url=${enc(url)}&timeout=$timeoutMs")["delay"]!!.jsonPrimitive.int
    }.getOrNull()

    /** Bytes up and down through the core since it started. */
    suspend fun totals(): Pair<Long, Long> =
        get("/connections").let { it["uploadTotal"]!!.jsonPrimitive.long to it["downloadTotal"]!!.jsonPrimitive.long }

    private fun current() = run ?: throw IOException("core not running")

    private suspend fun call(r: Run, method: String, path: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${r.runtime.apiPort}$path"))
            .timeout(Duration.ofSeconds(15)).header("Authorization", "Bearer ${r.runtime.secret}")
            .header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw IOException("core API $method $path: ${response.statusCode()} ${response.body()}")
        response.body()
    }

    /** Downloaded rule sets, `<baseDir>/rules/<tag>.json`. */
    private fun ruleSets(): Map<String, String> =
        File(baseDir, "rules").listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty()
            .associate { it.nameWithoutExtension to it.absolutePath }

    /** One core process: reads its output, remembers the last FATAL message, reports an unasked exit once armed. */
    private inner class Run(val process: Process, val runtime: CoreRuntime, onLine: (String) -> Unit, onExit: (String?) -> Unit) {
        @Volatile var fatal: String? = null
        private var armed = false
        private var exited = false
        private var stopped = false

        val reader = thread(isDaemon = true, name = "core-output") {
            runCatching {
                process.inputStream.bufferedReader().forEachLine { line ->
                    FATAL.find(line)?.let { fatal = it.groupValues[1].trim() }
                    onLine(line)
                }
            }
            process.waitFor()
            val crashed = synchronized(this) { exited = true; armed && !stopped }
            if (crashed) {
                if (run === this) run = null
                onExit(fatal)
            }
        }

        /** From now on an exit is reported; false when the process is already gone. */
        fun arm(): Boolean = synchronized(this) { if (!exited) armed = true; armed }

        fun stop() {
            synchronized(this) { stopped = true }
            process.destroy()
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        }
    }

    private companion object {
        const val START_TIMEOUT_MS = 20_000L
        val FATAL = Regex("""FATAL(?:\[\d+])?\s*(.*)""")

        fun freePort() = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }

        fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
    }
}
