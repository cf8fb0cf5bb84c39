/*
 * End-to-end tests that drive AppViewModel against an in-process PanelServer stub and a stub core
 * binary at ../stubs/sing-box, resolved from the working directory. signedIn walks each view model
 * through platform code, login and node loading. until then waits on state emissions, and
 * eventually waits on outside checks such as the core API and settings.json. The last test covers
 * the pure addDailyUsage helper.
 */
package win.nextbit.anynetgo.shared.presentation

import java.io.File
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy
import win.nextbit.anynetgo.shared.model.DayUsage
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.net.SiteReachability.Outcome
import win.nextbit.anynetgo.shared.tunnel.TunnelController
import win.nextbit.anynetgo.stubs.panel.PanelServer

class NodeFlowsTest {
    @TempDir lateinit var dir: File
    private val panel = PanelServer(port = 0, log = {}).apply { start() }
    private val core by lazy { TunnelController(File("../stubs/sing-box").absolutePath, dir) }

    @AfterEach
    fun stop() = runBlocking { core.stop(); panel.stop() }

    /**
     * Suspends until an emitted state passes check, fails after 30 s, and returns that state.
     */
    private suspend fun AppViewModel.until(check: (UiState) -> Boolean) = withTimeout(30_000) { state.first(check) }

    private suspend fun signedIn(tunnel: TunnelController = core, site: String = "demo") = AppViewModel(panel.baseUrl, dir, tunnel).apply {
        setPlatformCode(site); submitCode(); until { it.phase == AppPhase.Login }
        setUsername("$site@example.com"); setPassword("${site}1234"); login(); until { it.phase == AppPhase.Dashboard }
        loadNodes(); until { it.nodesLoaded }
    }

    /**
     * Polls every 50 ms for up to 10 s, for conditions that live outside the state flow.
     */
    private suspend fun eventually(what: suspend () -> Boolean) = withTimeout(10_000) { while (!what()) delay(50) }

    @Test
    fun `connect, count traffic, switch node and mode, probe, test a front proxy, disconnect`() = runBlocking {
        val vm = signedIn()
        val london = vm.state.value.nodes.single { "London" in it.tag }.tag
        assertEquals(listOf("auto", "auto", "自动选择"), vm.state.value.let { listOf(it.autoNodeTag, it.selectedNodeTag, it.nodeRowName) })
        vm.speedTest() // off: TCP pings
        var s = vm.until { !it.isSpeedTesting }
        // The London node gets no latency in either mode, yet it still counts as tested.
        assertEquals(s.nodes.map { it.tag }.toSet() - london, s.latencies.keys)
        assertEquals(s.nodes.size, s.testedNodes.size)

        vm.setRegion("jp")
        vm.toggleConnect()
        // A home region without its rule set stops toggleConnect at a download prompt for jp and
        // leaves the tunnel Off; forceConnect then goes ahead anyway.
        assertEquals(TunnelStatus.Off, vm.until { it.regionDownloadPrompt != null }.also { assertEquals("jp", it.regionDownloadPrompt) }.tunnel)
        vm.forceConnect()
        assertFalse(vm.until { it.tunnel == TunnelStatus.On }.connectionDegraded)
        val port = core.proxyPort!!
        // Sends a request through the core's mixed inbound so that traffic shows up in the usage
        // totals.
        val client = HttpClient.newBuilder().proxy(ProxySelector.of(InetSocketAddress("127.0.0.1", port))).build()
        assertEquals(200, client.send(HttpRequest.newBuilder(URI("${panel.baseUrl}/api/v1/update")).build(), HttpResponse.BodyHandlers.ofString()).statusCode())
        // Waits for more than 100 bytes downloaded today.
        s = vm.until { (it.dailyUsage.lastOrNull()?.down ?: 0) > 100 }
        assertEquals(LocalDate.now().toString(), s.dailyUsage.last().day)
        assertTrue(s.downHistory.any { it > 0 } && s.connectedSeconds >= 1)

        val tokyo = s.nodes.first().tag
        vm.selectNode(tokyo)
        vm.cycleRoutingMode()
        // Checked on the core itself: the selector named proxy now points at tokyo, and one mode
        // cycle from the starting mode lands on global.
        eventually { core.get("/proxies")["proxies"]!!.jsonObject["proxy"]!!.jsonObject["now"]!!.jsonPrimitive.content == tokyo }
        eventually { core.get("/configs")["mode"]!!.jsonPrimitive.content == "global" }
        vm.speedTest() // on: the core's delay test
        assertEquals(s.nodes.map { it.tag }.toSet() - london, vm.until { !it.isSpeedTesting }.latencies.keys)

        val target = "127.0.0.1:${URI(panel.baseUrl).port}"
        vm.probeSite(target)
        s = vm.until { it.siteProbes[target] is SiteProbeState.Done }
        // With the tunnel On, the probe goes through the node and reaches the panel.
        assertTrue(s.probesViaNode && (s.siteProbes[target] as SiteProbeState.Done).outcome is Outcome.Reachable)
        // The core's own HTTP inbound serves as a working front proxy.
        vm.testFrontProxy(FrontProxy(FrontProxy.ProxyType.HTTP, "127.0.0.1", port))
        assertTrue(vm.until { it.frontProxyTest !is FrontProxyTest.Testing }.frontProxyTest is FrontProxyTest.Success)
        // Binding port 0 and closing at once yields a port with no listener, so the SOCKS test on
        // it has to fail.
        val closed = ServerSocket(0).apply { close() }.localPort
        vm.testFrontProxy(FrontProxy(FrontProxy.ProxyType.SOCKS, "127.0.0.1", closed))
        assertEquals(FrontProxyTest.Failure("无法连接代理服务器"), vm.until { it.frontProxyTest !is FrontProxyTest.Testing }.frontProxyTest)

        vm.toggleConnect()
        // A stop asked for by the user must not raise the crash toast.
        assertEquals(null, vm.until { it.tunnel == TunnelStatus.Off }.toast) // a stop is no crash
        assertFalse(core.isRunning)
        val prefs = File(dir, "settings.json")
        // Usage is saved under today's date in settings.json; clearing it removes the entry from
        // both disk and state.
        eventually { "\"${LocalDate.now()}\"" in prefs.readText() }
        vm.clearTrafficRecord()
        assertTrue(vm.state.value.dailyUsage.isEmpty() && "\"${LocalDate.now()}\"" !in prefs.readText())
    }

    @Test
    fun `a core that exits at once ends Off with its FATAL line in a toast`() = runBlocking {
        val script = File(dir, "core.sh").apply {
            // The script prints one FATAL log line and exits with 1. The toast must carry only the
            // text after FATAL, without the timestamp.
            writeText("#!/bin/sh\necho '2025-01-01 00:00:00 FATAL start service: boom'\nexit 1\n")
            setExecutable(true)
        }
        val vm = signedIn(TunnelController(script.path, dir))
        vm.forceConnect()
        // Connecting has to be seen before the failure brings the tunnel back to Off.
        vm.until { it.tunnel == TunnelStatus.Connecting }
        val s = vm.until { it.tunnel == TunnelStatus.Off }
        assertEquals("内核启动失败：start service: boom", s.toast)
    }

    @Test
    fun `core log unlocks only with the account password`() = runBlocking {
        val vm = signedIn()
        vm.verifyLogPassword("wrong-password")
        assertEquals("密码错误", vm.until { it.toastTick > 0 && it.toast != null }.toast)
        assertFalse(vm.state.value.logUnlocked)
        vm.verifyLogPassword("demo1234")
        vm.until { it.logUnlocked }
        // A fresh view model on the same dir reads the unlock back from settings.
        assertTrue(AppViewModel(panel.baseUrl, dir, core).state.value.logUnlocked) // kept over a restart
        vm.forceConnect()
        vm.until { s -> s.logLines.any { "started" in it } }
        vm.lockLogs()
        // Locking clears the collected lines while the tunnel stays On.
        assertTrue(vm.until { it.tunnel == TunnelStatus.On && !it.logUnlocked }.logLines.isEmpty())
        assertFalse(AppViewModel(panel.baseUrl, dir, core).state.value.logUnlocked)
        vm.toggleConnect()
        vm.until { it.tunnel == TunnelStatus.Off }
        // Gives the runBlocking body, and so the test method, a Unit result, as JUnit requires.
        Unit
    }

    @Test
    fun `a degraded site marks the connection only while it is On`() = runBlocking {
        // Signed in to the night site, the flag must stay false until the tunnel is On, and clear
        // again once it is Off.
        val vm = signedIn(site = "night")
        assertFalse(vm.state.value.connectionDegraded)
        vm.forceConnect()
        vm.until { it.tunnel == TunnelStatus.On && it.connectionDegraded }
        vm.toggleConnect()
        assertFalse(vm.until { it.tunnel == TunnelStatus.Off }.connectionDegraded)
    }

    @Test
    fun `daily usage adds to today, starts a new day and keeps 30 days`() {
        val d1 = LocalDate.of(2025, 1, 31)
        val one = addDailyUsage(addDailyUsage(emptyList(), d1, 1, 2), d1, 10, 20)
        // Usage on the same day adds up: 1 + 10 up and 2 + 20 down give 11 and 22.
        assertEquals(listOf(DayUsage("2025-01-31", 11, 22)), one)
        val two = addDailyUsage(one, d1.plusDays(1), 5, 5)
        assertEquals(listOf("2025-01-31", "2025-02-01"), two.map { it.day })
        // The third call is 30 days after the first day. The window keeps that day and the 29 days
        // before it, so the first day drops out and the next one stays.
        assertEquals(listOf("2025-02-01", "2025-03-02"), addDailyUsage(two, d1.plusDays(30), 1, 1).map { it.day })
    }
}
