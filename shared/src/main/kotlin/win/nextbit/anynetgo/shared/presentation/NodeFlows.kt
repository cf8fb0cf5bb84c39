/*
 * Keeps the node list, the core's lifecycle, traffic counters and the core-facing settings in the
 * shared state, and saves settings to prefs. Every connect, disconnect, restart and core exit
 * bumps a generation counter, and starts and stops run under one mutex. Work tagged with an older
 * generation then skips itself: a queued start is dropped, a start that finished late stops its
 * core, and the per-second sampler loop ends. Most setters save the value, change the state and
 * call reapply, which restarts the core only while it is On or Connecting. The same reapply is
 * handed to other flows through ctx.reapply.
 */
package win.nextbit.anynetgo.shared.presentation

import java.io.IOException
import java.net.URI
import java.time.LocalDate
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.TunStack
import win.nextbit.anynetgo.shared.config.SingBoxNode
import win.nextbit.anynetgo.shared.gateway.GatewayException
import win.nextbit.anynetgo.shared.model.DayUsage
import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.net.SiteReachability
import win.nextbit.anynetgo.shared.tunnel.CoreConfig
import win.nextbit.anynetgo.shared.tunnel.CoreOptions
import win.nextbit.anynetgo.shared.tunnel.CoreStartException
import win.nextbit.anynetgo.shared.tunnel.ProxyDial
import win.nextbit.anynetgo.shared.tunnel.TunnelController

/** Nodes, the tunnel (the core process), traffic and the settings that feed the core. */
internal class NodeFlows(private val ctx: VmContext, private val core: TunnelController) {
    /** Serializes starts and stops of the core. */
    private val lock = Mutex()

    /** Bumped by every connect, disconnect, restart and crash; work of an older generation gives up. */
    @Volatile private var generation = 0
    /**
     * The one running per-second sampling loop. It is cancelled on disconnect, on reapply and on
     * core exit, and replaced by each startSampler call.
     */
    @Volatile private var sampler: Job? = null
    /**
     * Set only by a fresh connect, so a restart caused by a settings change keeps counting
     * connected time from the original connect.
     */
    @Volatile private var connectedAt = 0L

    /**
     * A saved value overrides the default already in the state. A missing key, or an enum name
     * that no longer exists, keeps the default.
     */
    init {
        val p = ctx.prefs
        ctx.update { s ->
            s.copy(
                routingMode = p.enumValue<RoutingMode>(K_MODE) ?: s.routingMode,
                dns = p.get<DnsSettings>(K_DNS) ?: s.dns,
                tunStack = p.enumValue<TunStack>(K_STACK) ?: s.tunStack,
                ipv6Enabled = p.get<Boolean>(K_IPV6) ?: s.ipv6Enabled,
                urlTestTolerance = p.get<Int>(K_TOLERANCE) ?: s.urlTestTolerance,
                multiplex = p.get<Boolean>(K_MUX) ?: s.multiplex,
                urlTestUrl = p.get<String>(K_TEST_URL) ?: s.urlTestUrl,
                speedTestMethod = p.enumValue<SpeedTestMethod>(K_SPEED) ?: s.speedTestMethod,
                lanShareEnabled = p.get<Boolean>(K_LAN) ?: s.lanShareEnabled,
                frontProxy = p.get<FrontProxy>(K_FRONT) ?: s.frontProxy,
                logLevel = p.get<String>(K_LOG_LEVEL) ?: s.logLevel,
                logUnlocked = p.get<Boolean>(K_LOG_UNLOCKED) ?: s.logUnlocked,
                dailyUsage = p.get<List<DayUsage>>(K_USAGE) ?: s.dailyUsage,
            )
        }
        // Lets code that shares the context trigger the same restart-if-connected that the setters
        // here use.
        ctx.reapply = ::reapply
    }

    // ─── Nodes ──────────────────────────────────────────────────────────────────────────────────────────────

    fun loadNodes() {
        // There is no work without a session token, and a load already in flight is not
        // duplicated. The flag is set before launching, so a second call right away also returns.
        if (ctx.token == null || ctx.state.value.isLoadingNodes) return
        ctx.update { it.copy(isLoadingNodes = true) }
        ctx.launch { fetchNodes() }
    }

    /**
     * Skips loadNodes' in-progress guard, suspends until the fetch ends and reports success.
     */
    suspend fun reloadNodes(): Boolean = fetchNodes()

    /** Fetches and parses the subscription; keeps the saved choice if still offered, else auto (or the only node). */
    private suspend fun fetchNodes(): Boolean {
        // Without a token nothing changes in the state and the result is false.
        val token = ctx.token ?: return false
        ctx.update { it.copy(isLoadingNodes = true) }
        // Snapshot of the list before fetching. The core is restarted only if the fetched list
        // differs from it.
        val before = ctx.state.value.nodes
        val error = try {
            val nodes = SingBoxConfigParser.parse(ctx.gateway.subscription(token)).nodes
            // The automatic-choice tag is offered only with two or more nodes. With one node, auto
            // is null.
            val auto = if (nodes.size >= 2) CoreConfig.AUTO else null
            val saved = ctx.prefs.get<String>(K_SELECTED)
            // A saved tag is kept if it is still offered. Otherwise the choice falls to auto, then
            // to the first node. Example: a saved AUTO with a one-node list no longer matches, so
            // that node's tag is chosen. With an empty list the choice is null.
            val selected = saved?.takeIf { it == auto || nodes.any { n -> n.tag == it } } ?: auto ?: nodes.firstOrNull()?.tag
            ctx.update {
                it.copy(
                    nodes = nodes, autoNodeTag = auto, selectedNodeTag = selected, nodeRowName = rowName(nodes, auto, selected),
                    latencies = it.latencies.filterKeys { tag -> nodes.any { n -> n.tag == tag } },
                )
            }
            null
        } catch (e: GatewayException) {
            // The gateway's message is shown, or a fixed "failed to load nodes" text. A parse
            // failure gets its own text.
            e.message ?: "节点加载失败"
        } catch (e: SingBoxConfigParser.ParseException) {
            "节点数据无法解析"
        }
        // Runs after success and after both caught failures. nodesLoaded becomes true even when
        // the fetch failed.
        ctx.update { it.copy(isLoadingNodes = false, nodesLoaded = true, nodesError = error) }
        // List equality decides this, so refetching an unchanged subscription does not interrupt a
        // running tunnel.
        if (error == null && ctx.state.value.nodes != before) reapply()
        return error == null
    }

    /**
     * Shows the fixed auto-select label when the choice is auto. Otherwise it shows the node's
     * display name, or an empty string when the tag matches no node.
     */
    private fun rowName(nodes: List<SingBoxNode>, auto: String?, selected: String?): String =
        if (selected != null && selected == auto) "自动选择" else nodes.find { it.tag == selected }?.displayName.orEmpty()

    fun selectNode(tag: String) {
        val s = ctx.state.value
        // Tags that are neither the auto tag nor an offered node are ignored, so nothing is saved
        // for them.
        if (tag != s.autoNodeTag && s.nodes.none { it.tag == tag }) return
        persist(K_SELECTED, tag)
        ctx.update { it.copy(selectedNodeTag = tag, nodeRowName = rowName(it.nodes, it.autoNodeTag, tag)) }
        // The switch is sent to the running core only when On. Otherwise the new choice is used at
        // the next start through options(). If the live switch fails, a toast is shown but the
        // state keeps the new tag.
        if (s.tunnel == TunnelStatus.On) ctx.launch { runCatching { core.select(tag) }.onFailure { ctx.toast("切换节点失败") } }
    }

    /** Latency of every node: the core's delay test while connected (URL test), else a timed TCP connect. */
    fun speedTest() {
        val s = ctx.state.value
        // No second run while one is in progress, and nothing to test without nodes.
        if (s.isSpeedTesting || s.nodes.isEmpty()) return
        // Results are cleared up front so the UI can fill in each node as it finishes. testedNodes
        // also records nodes that produced no number.
        ctx.update { it.copy(isSpeedTesting = true, latencies = emptyMap(), testedNodes = emptySet()) }
        // The URL test is used only when it is the chosen method and the tunnel is On. With the
        // tunnel off, a timed TCP connect is used even if UrlTest is chosen.
        val viaCore = s.speedTestMethod == SpeedTestMethod.UrlTest && s.tunnel == TunnelStatus.On
        val url = testUrl(s)
        ctx.launch {
            s.nodes.map { node ->
                launch {
                    // Every node is tested at the same time in its own child coroutine. A node
                    // without a server or port gives null, so it is marked tested but gets no
                    // latency.
                    val ms = if (viaCore) core.delay(node.tag, url, TIMEOUT_MS) else withContext(Dispatchers.IO) {
                        if (node.server == null || node.serverPort == null) null
                        else ProxyDial.timedConnect(node.server, node.serverPort, TIMEOUT_MS)
                    }
                    ctx.update {
                        it.copy(latencies = if (ms == null) it.latencies else it.latencies + (node.tag to ms), testedNodes = it.testedNodes + node.tag)
                    }
                }
            }.joinAll()
            // Reached only after joinAll, when every node's child has finished.
            ctx.update { it.copy(isSpeedTesting = false) }
        }
    }

    /**
     * A blank test URL falls back to the gateway base URL with any trailing slashes replaced by
     * exactly one.
     */
    private fun testUrl(s: UiState) = s.urlTestUrl.ifBlank { ctx.gateway.baseUrl.trimEnd('/') + "/" }

    // ─── Tunnel ─────────────────────────────────────────────────────────────────────────────────────────────

    fun toggleConnect() {
        val s = ctx.state.value
        when (s.tunnel) {
            // From Off, a start begins only if none is already pending, and the home-region check
            // applies.
            TunnelStatus.Off -> if (!s.isStarting) connect(checkRegion = true)
            // Connecting counts as running, so the same tap also aborts a start in progress.
            TunnelStatus.On, TunnelStatus.Connecting -> disconnect()
            // A stop already in progress is left to finish.
            TunnelStatus.Disconnecting -> {}
        }
    }

    /** Connects even when the home region's rule set is missing (it is then left out of the config). */
    fun forceConnect() {
        // The prompt is closed first, so it goes away even when the connect below is skipped.
        ctx.update { it.copy(regionDownloadPrompt = null) }
        val s = ctx.state.value
        if (s.tunnel == TunnelStatus.Off && !s.isStarting) connect(checkRegion = false)
    }

    private fun connect(checkRegion: Boolean) {
        val s = ctx.state.value
        // An empty node list gives a "no nodes available" toast and no start.
        if (s.nodes.isEmpty()) return ctx.toast("暂无可用节点")
        val home = s.homeRegionTags.firstOrNull()
        // Only in Rule mode, and only when the first home tag is a geoip- rule set that is not
        // usable yet. Then the prompt opens instead of starting. Example: a home tag of "geoip-jp"
        // opens the prompt with "jp".
        if (checkRegion && s.routingMode == RoutingMode.Rule && home != null && home.startsWith("geoip-") && home !in s.usableRuleSetTags) {
            return ctx.update { it.copy(regionDownloadPrompt = home.removePrefix("geoip-")) }
        }
        // The generation is taken before waiting for the lock. A disconnect or another connect
        // that happens meanwhile makes this start skip itself.
        val gen = ++generation
        // Keeps toggleConnect and forceConnect from queuing a second start while this one waits
        // for the lock.
        ctx.update { it.copy(isStarting = true) }
        ctx.launch { lock.withLock { if (gen == generation) startCore(gen, fresh = true) } }
    }

    /** Stops the tunnel (also a start in progress). */
    fun disconnect() {
        // The generation is bumped before anything else, so a queued start and the running sampler
        // see they are stale.
        val gen = ++generation
        sampler?.cancel()
        val s = ctx.state.value
        // Already fully stopped: only the generation bump and the sampler cancel have any effect.
        if (s.tunnel == TunnelStatus.Off && !s.isStarting) return
        // Connecting, On and Disconnecting are shown as Disconnecting until the core has stopped.
        // A start still waiting for the lock goes straight to Off.
        val running = s.tunnel != TunnelStatus.Off
        ctx.update { it.copy(tunnel = if (running) TunnelStatus.Disconnecting else TunnelStatus.Off, isStarting = false) }
        ctx.launch {
            // This stop runs outside the lock because startCore holds the lock during core.start.
            // Otherwise the stop would have to wait for the start to finish.
            if (running) core.stop() // aborts a start in progress
            lock.withLock {
                // A newer connect issued after this disconnect owns the tunnel, so this stop is
                // skipped.
                if (gen != generation) return@withLock
                // Stopping again under the lock covers a start that finished between the first
                // stop and taking the lock.
                core.stop()
                stopped()
            }
        }
    }

    /** Rebuilds the config and restarts the core when connected. */
    private fun reapply() {
        val s = ctx.state.value
        // While Off, changed settings are not applied now; they are read at the next connect.
        if (s.tunnel != TunnelStatus.On && s.tunnel != TunnelStatus.Connecting) return
        // A new generation makes any start still waiting skip itself, and it ends the old sampler
        // loop.
        val gen = ++generation
        sampler?.cancel()
        ctx.launch { lock.withLock { if (gen == generation) startCore(gen, fresh = false) } }
    }

    /** Runs under [lock]: (re)starts the core for the current state; Connecting → On, or Off with a toast. */
    private suspend fun startCore(gen: Int, fresh: Boolean) {
        // Connecting is shown during a restart too. isStarting is cleared because startCore now
        // drives the status.
        ctx.update { it.copy(tunnel = TunnelStatus.Connecting, isStarting = false) }
        try {
            // onExit captures this start's generation, so the exit of a core that has been
            // replaced is ignored.
            core.start(options(ctx.state.value), onLine = ::onCoreLine, onExit = { onCoreExit(gen, it) })
        } catch (e: CoreStartException) {
            // A failed start that has already been superseded leaves the state to the newer
            // generation.
            if (gen == generation) {
                ctx.toast(e.fatal?.let { "内核启动失败：$it" } ?: "内核启动失败")
                stopped()
            }
            return
        }
        // A disconnect or restart came in during core.start: the core that just started is stopped
        // again. The newer request holds the next turn of the lock.
        if (gen != generation) return core.stop()
        if (fresh) connectedAt = System.currentTimeMillis()
        // After a restart, the shown time is still measured from the original connect.
        ctx.update { it.copy(tunnel = TunnelStatus.On, connectedSeconds = (System.currentTimeMillis() - connectedAt) / 1000) }
        startSampler(gen)
    }

    /**
     * An exit of a replaced core is ignored. A current one bumps the generation so its sampler
     * loop and pending work stop.
     */
    private fun onCoreExit(gen: Int, fatal: String?) {
        if (gen != generation) return
        generation++
        sampler?.cancel()
        ctx.toast(fatal?.let { "内核已退出：$it" } ?: "内核已退出")
        stopped()
    }

    /** The tunnel is Off: no rates, no clock. */
    private fun stopped() = ctx.update { it.copy(tunnel = TunnelStatus.Off, traffic = null, connectedSeconds = 0) }

    /**
     * Lines are kept only while logs are unlocked, and only the latest 500 are retained.
     */
    private fun onCoreLine(line: String) {
        if (ctx.state.value.logUnlocked) ctx.update { it.copy(logLines = (it.logLines + line).takeLast(LOG_CAP)) }
    }

    /**
     * Built from one state snapshot. The mode is the enum name in lower case, the LAN port is
     * passed only when sharing is on, and core logging follows the unlock flag.
     */
    private fun options(s: UiState) = CoreOptions(
        nodes = s.nodes, selected = s.selectedNodeTag, mode = s.routingMode.name.lowercase(), urlTestUrl = testUrl(s),
        dns = s.dns, tunStack = s.tunStack, ipv6 = s.ipv6Enabled, tolerance = s.urlTestTolerance, multiplex = s.multiplex,
        lanSharePort = s.lanSharePort.takeIf { s.lanShareEnabled }, frontProxy = s.frontProxy, customRules = s.customRules,
        homeRegionTags = s.homeRegionTags, logLevel = s.logLevel, logEnabled = s.logUnlocked,
    )

    /** Every second while On: the clock, rates from the core's byte totals, the sparklines and today's usage. */
    private fun startSampler(gen: Int) {
        // Only one sampler may run; a replaced loop is cancelled here as well as by its own
        // generation check.
        sampler?.cancel()
        sampler = ctx.launch {
            // Starting from zero means the first tick counts the core's whole totals as that
            // second's traffic.
            var last = 0L to 0L
            while (gen == generation) {
                delay(1000)
                // A failed read reuses the previous totals, which gives a zero rate for that
                // second.
                val now = runCatching { core.totals() }.getOrNull() ?: last
                // A drop in the totals gives 0 instead of a negative rate. Example: 5000 then 1200
                // gives 0, and 1200 becomes the new base.
                val up = (now.first - last.first).coerceAtLeast(0)
                val down = (now.second - last.second).coerceAtLeast(0)
                last = now
                // The loop checks again after suspending, so a loop stopped meanwhile does not
                // write rates after stopped() has cleared them.
                if (gen != generation) break
                ctx.update {
                    it.copy(
                        connectedSeconds = (System.currentTimeMillis() - connectedAt) / 1000, traffic = TrafficStats(up, down),
                        upHistory = (it.upHistory + up.toDouble()).takeLast(HISTORY), downHistory = (it.downHistory + down.toDouble()).takeLast(HISTORY),
                    )
                }
                // Usage is added and saved only when bytes moved in this second.
                if (up + down > 0) {
                    val days = addDailyUsage(ctx.state.value.dailyUsage, LocalDate.now(), up, down)
                    ctx.update { it.copy(dailyUsage = days) }
                    saveUsage(days)
                }
            }
        }
    }

    fun cycleRoutingMode() {
        // Moves to the next mode in declaration order and wraps from the last mode back to the
        // first.
        val next = RoutingMode.entries.let { it[(ctx.state.value.routingMode.ordinal + 1) % it.size] }
        persist(K_MODE, next.name)
        ctx.update { it.copy(routingMode = next) }
        // The mode is pushed live only to a running core. A failure shows a toast but keeps the
        // new mode, which is saved for the next start.
        if (ctx.state.value.tunnel == TunnelStatus.On) {
            ctx.launch { runCatching { core.setMode(next.name.lowercase()) }.onFailure { ctx.toast("切换模式失败") } }
        }
    }

    fun clearTrafficRecord() {
        // The empty record is saved first, then shown.
        saveUsage(emptyList())
        ctx.update { it.copy(dailyUsage = emptyList()) }
    }

    // ─── Reachability ───────────────────────────────────────────────────────────────────────────────────────

    /** A timed connect to [host] (`name[:port]`), through the core's local inbound when connected. */
    fun probeSite(host: String) {
        // While On, the probe goes through the core's local proxy port. Otherwise it connects
        // directly.
        val via = core.proxyPort.takeIf { ctx.state.value.tunnel == TunnelStatus.On }
        // probesViaNode reflects the route of the most recently started probe.
        ctx.update { it.copy(siteProbes = it.siteProbes + (host to SiteProbeState.Testing), probesViaNode = via != null) }
        ctx.launch {
            // The probe blocks, so it runs on the IO dispatcher.
            val outcome = withContext(Dispatchers.IO) { SiteReachability.probe(host, via, TIMEOUT_MS) }
            ctx.update { it.copy(siteProbes = it.siteProbes + (host to SiteProbeState.Done(outcome))) }
        }
    }

    fun probeAllSites() {
        // Each listed site starts its own probe; they run at the same time and finish
        // independently.
        SiteReachability.SITES.forEach { probeSite(it.host) }
    }

    // ─── Settings that feed the core ────────────────────────────────────────────────────────────────────────

    fun setDnsSettings(settings: DnsSettings) { setting(K_DNS, settings) { it.copy(dns = settings) } }
    fun setTunStack(stack: TunStack) { setting(K_STACK, stack.name) { it.copy(tunStack = stack) } }
    fun setIpv6Enabled(enabled: Boolean) { setting(K_IPV6, enabled) { it.copy(ipv6Enabled = enabled) } }
    fun setUrlTestTolerance(ms: Int) { setting(K_TOLERANCE, ms) { it.copy(urlTestTolerance = ms) } }
    fun setMultiplex(enabled: Boolean) { setting(K_MUX, enabled) { it.copy(multiplex = enabled) } }
    /**
     * The trimmed text is both saved and shown. A blank value makes testUrl fall back to the
     * gateway.
     */
    fun setUrlTestUrl(url: String) { setting(K_TEST_URL, url.trim()) { it.copy(urlTestUrl = url.trim()) } }
    /**
     * The speed-test method is not part of the core options, so changing it does not restart the
     * core.
     */
    fun setSpeedTestMethod(method: SpeedTestMethod) { setting(K_SPEED, method.name, apply = false) { it.copy(speedTestMethod = method) } }
    fun setLanShare(enabled: Boolean) { setting(K_LAN, enabled) { it.copy(lanShareEnabled = enabled) } }
    fun setFrontProxy(proxy: FrontProxy) { setting(K_FRONT, proxy) { it.copy(frontProxy = proxy) } }
    /**
     * The log level reaches the core only while logs are unlocked, so a restart is needed only
     * then.
     */
    fun setLogLevel(level: String) { setting(K_LOG_LEVEL, level, apply = ctx.state.value.logUnlocked) { it.copy(logLevel = level) } }

    /**
     * The value is saved, the state changed, and only then is reapply called, so options() reads
     * the new value.
     */
    private inline fun <reified T> setting(key: String, value: T, apply: Boolean = true, noinline change: (UiState) -> UiState) {
        persist(key, value)
        ctx.update(change)
        if (apply) reapply()
    }

    /** A real request to the gateway through [proxy]: Success(ms) or Failure. */
    fun testFrontProxy(proxy: FrontProxy) {
        // Testing is shown before the background check starts.
        ctx.update { it.copy(frontProxyTest = FrontProxyTest.Testing) }
        ctx.launch {
            val result = withContext(Dispatchers.IO) { frontProxyCheck(proxy) }
            ctx.update { it.copy(frontProxyTest = result) }
        }
    }

    fun clearFrontProxyTest() {
        ctx.update { it.copy(frontProxyTest = null) }
    }

    private fun frontProxyCheck(p: FrontProxy): FrontProxyTest {
        val uri = URI(ctx.gateway.baseUrl)
        val https = uri.scheme == "https"
        // A missing port defaults by scheme: 443 for https, 80 otherwise.
        val port = if (uri.port != -1) uri.port else if (https) 443 else 80
        // The timer starts before dialing, so the result includes the proxy connect, the
        // handshake, TLS and the reply head.
        val t0 = System.nanoTime()
        val socket = try {
            // SOCKS uses the socks5 dial, and every other proxy type uses the HTTP dial. The
            // server name is trimmed.
            if (p.type == FrontProxy.ProxyType.SOCKS) ProxyDial.socks5(p.server.trim(), p.port, uri.host, port, TIMEOUT_MS, p.username, p.password)
            else ProxyDial.http(p.server.trim(), p.port, uri.host, port, TIMEOUT_MS, p.username, p.password)
        } catch (e: ProxyDial.HandshakeException) {
            // A proxy that answered but refused the handshake is told apart from one that could
            // not be reached at all.
            return FrontProxyTest.Failure("代理握手失败")
        } catch (e: Exception) {
            return FrontProxyTest.Failure("无法连接代理服务器")
        }
        return try {
            // For https, TLS is set up over the proxied socket. autoClose is true, so closing the
            // TLS socket also closes the tunnel socket.
            val s = if (https) (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, uri.host, port, true) else socket
            s.use {
                // An empty path in the base URL is sent as "/".
                val path = uri.rawPath.orEmpty().ifEmpty { "/" }
                it.getOutputStream().apply { write("GET $path HTTP/1.1\r\nHost: ${uri.host}:$port\r\nConnection: close\r\n\r\n".toByteArray()); flush() }
                // Only the start of the status line is checked, so any HTTP status, even an error
                // status, counts as success.
                if (!ProxyDial.readHead(it.getInputStream()).startsWith("HTTP/")) throw IOException("not an HTTP answer")
            }
            FrontProxyTest.Success(ProxyDial.elapsedMs(t0))
        } catch (e: Exception) {
            // Closes the proxied socket directly, which also covers a failure before the TLS
            // socket existed.
            socket.close()
            FrontProxyTest.Failure("经代理访问失败")
        }
    }

    // ─── Core log ───────────────────────────────────────────────────────────────────────────────────────────

    /** Unlocks the core log when [password] is the signed-in account's password (checked by a login at the gateway). */
    fun verifyLogPassword(password: String) {
        val s = ctx.state.value
        // The account e-mail is used when known, otherwise the username typed at login.
        val user = s.account?.email ?: s.username
        val site = ctx.siteCode
        // An empty password, a blank user or no site shows the same wrong-password toast without a
        // network call.
        if (password.isEmpty() || user.isBlank() || site == null) return ctx.toast("密码错误")
        ctx.launch {
            try {
                // A successful login at the gateway proves the password.
                val check = ctx.gateway.login(site, user, password)
                runCatching { ctx.gateway.logout(check.token) } // the check's own session is not kept
                // The unlock is saved, so it survives a restart of the app.
                persist(K_LOG_UNLOCKED, true)
                ctx.update { it.copy(logUnlocked = true, logLines = emptyList()) }
                ctx.toast("日志已开启", ToastKind.Success)
                // Restarts a connected core so the new options turn core logging on.
                reapply()
            } catch (e: GatewayException) {
                // Only the gateway's wrong_password code maps to the wrong-password toast. Other
                // errors show their message or a generic failure text.
                ctx.toast(if (e.code == "wrong_password") "密码错误" else e.message ?: "验证失败")
            }
        }
    }

    fun lockLogs() {
        persist(K_LOG_UNLOCKED, false)
        ctx.update { it.copy(logUnlocked = false, logLines = emptyList()) }
        // Restarts a connected core so logging is turned off in it too.
        reapply()
    }

    private fun saveUsage(days: List<DayUsage>) = persist(K_USAGE, days)

    private inline fun <reified T> persist(key: String, value: T) = ctx.prefs.put(key, value)

    /**
     * A saved name that matches no constant gives null, so the caller keeps its default.
     */
    private inline fun <reified T : Enum<T>> Prefs.enumValue(key: String): T? =
        get<String>(key)?.let { name -> enumValues<T>().firstOrNull { it.name == name } }

    private companion object {
        const val K_SELECTED = "nodes.selected"
        const val K_MODE = "nodes.routingMode"
        const val K_DNS = "nodes.dns"
        const val K_STACK = "nodes.tunStack"
        const val K_IPV6 = "nodes.ipv6"
        const val K_TOLERANCE = "nodes.urlTestTolerance"
        const val K_MUX = "nodes.multiplex"
        const val K_TEST_URL = "nodes.urlTestUrl"
        const val K_SPEED = "nodes.speedTestMethod"
        const val K_LAN = "nodes.lanShare"
        const val K_FRONT = "nodes.frontProxy"
        const val K_LOG_LEVEL = "nodes.logLevel"
        const val K_LOG_UNLOCKED = "nodes.logUnlocked"
        const val K_USAGE = "nodes.dailyUsage"
        /**
         * Shared by the speed test, the site probes and the front-proxy test.
         */
        const val TIMEOUT_MS = 5000
        const val LOG_CAP = 500
        const val HISTORY = 60
    }
}

/** [days] (oldest first) with [up]/[down] bytes added to [today]; only the last 30 days are kept. */
internal fun addDailyUsage(days: List<DayUsage>, today: LocalDate, up: Long, down: Long): List<DayUsage> {
    // The ISO form yyyy-MM-dd sorts as text in the same order as the dates, which the cutoff
    // comparison below relies on.
    val day = today.toString()
    val last = days.lastOrNull()
    // Only the last entry is checked for today. A matching entry is replaced by one with the bytes
    // added; otherwise a new day is appended.
    val added = if (last?.day == day) days.dropLast(1) + last.copy(up = last.up + up, down = last.down + down) else days + DayUsage(day, up, down)
    // Only entries strictly after the day 30 days ago remain, so today and the 29 days before it
    // are kept.
    val cutoff = today.minusDays(30).toString()
    return added.filter { it.day > cutoff }
}
