/*
 * Tests custom rules, settings persistence, rule-set and country-database downloads, and the
 * region prompt before connecting, all against an in-process PanelServer stub. Each view model
 * gets its own scope, which tearDown cancels before it stops the panel and deletes the shared temp
 * dir. await blocks on the state flow until a projection of it passes. Settings and downloads live
 * under that dir, so a second view model on it sees what the first one saved.
 */
package win.nextbit.anynetgo.shared.presentation

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule.Kind
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule.Policy
import win.nextbit.anynetgo.shared.gateway.GatewayClient
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.tunnel.TunnelController
import win.nextbit.anynetgo.stubs.panel.PanelServer

class RoutingFlowsTest {
    private val panel = PanelServer(port = 0, log = {}).apply { start() }
    private val dir: File = Files.createTempDirectory("routing").toFile()
    /**
     * Collected so that tearDown can cancel every scope a test created.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    private fun vm(): AppViewModel {
        // SupervisorJob keeps one failing child from cancelling the view model's other work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scopes += it }
        return AppViewModel(panel.baseUrl, dir, TunnelController(File("../stubs/sing-box").absolutePath, dir), scope)
    }

    /**
     * Returns the first picked value that passes test, and fails after 15 s.
     */
    private fun <T> StateFlow<UiState>.await(pick: (UiState) -> T, test: (T) -> Boolean): T =
        runBlocking { withTimeout(15_000) { pick(first { test(pick(it)) }) } }

    @AfterEach
    fun tearDown() {
        scopes.forEach { it.cancel() }
        panel.stop()
        dir.deleteRecursively()
    }

    @Test
    fun `custom rules are added, edited, moved and removed, and settings persist`() {
        val vm = vm()
        fun rules() = vm.state.value.customRules.map { it.value }
        // The values are padded with spaces to check trimming; the blank one below must be
        // dropped.
        listOf("a.com", "b.com", "c.com").forEach { vm.beginAddRule(); vm.saveCustomRule(CustomRule(Kind.DOMAIN_SUFFIX, " $it ", Policy.PROXY)) }
        vm.beginAddRule()
        vm.saveCustomRule(CustomRule(Kind.DOMAIN, "  ", Policy.DIRECT))  // blank: ignored
        assertEquals(listOf("a.com", "b.com", "c.com"), rules())
        vm.beginEditRule(1)
        assertEquals(1, vm.state.value.ruleEditIndex)
        // Editing index 1 replaces that rule in place, so it keeps its position.
        vm.saveCustomRule(CustomRule(Kind.DOMAIN_KEYWORD, "bee", Policy.BLOCK))
        assertEquals(CustomRule(Kind.DOMAIN_KEYWORD, "bee", Policy.BLOCK), vm.state.value.customRules[1])
        vm.moveCustomRule(0, -1)  // "up" at the top, "down" at the bottom: ignored
        vm.moveCustomRule(2, 3)
        assertEquals(listOf("a.com", "bee", "c.com"), rules())
        // Starting from [a, bee, c], moving 2 to 1 gives [a, c, bee], then moving 0 to 1 gives [c,
        // a, bee].
        vm.moveCustomRule(2, 1)
        vm.moveCustomRule(0, 1)
        assertEquals(listOf("c.com", "a.com", "bee"), rules())
        vm.removeCustomRule(1)
        // An index past the end is ignored.
        vm.removeCustomRule(5)
        assertEquals(listOf("c.com", "bee"), rules())

        vm.setRegion("JP")
        vm.setLanguage(AppLanguage("en"))
        vm.setAppearance(Appearance.Dark)
        vm.setHaptics(false)
        vm.setGeoDownloadSource(GeoDownloadSource.Custom)
        vm.setNodeFlagSource(NodeFlagSource.IpDatabase)
        // A second view model on the same dir must read back every setting, and the region comes
        // back lower-cased.
        val s = vm().state.value
        assertEquals(listOf("c.com", "bee"), s.customRules.map { it.value })
        assertEquals("jp", s.regionCode)
        assertEquals(listOf("en", "Dark", "false", "Custom", "IpDatabase"),
            listOf(s.language.tag, s.appearance.name, "${s.hapticsEnabled}", s.geoDownloadSource.name, s.nodeFlagSource.name))
    }

    @Test
    fun `rule sets are downloaded with their rules, a failed download keeps the state, and removed`() {
        val vm = vm()
        vm.setRegion("jp")
        // Once jp is the region it must show as usable, while de stays unusable.
        assertTrue(vm.state.await({ it.regionCandidates }) { c -> c.any { it.code == "jp" && it.usable } }.none { it.code == "de" && it.usable })
        vm.addCountry("JP")
        vm.addGeoRule("geosite-google")
        val rules = vm.state.await({ it.customRules }) { it.size == 2 }
        // A country becomes a geoip rule routed DIRECT, and a geo rule defaults to PROXY; both
        // sets are downloaded along the way.
        assertEquals(setOf(CustomRule(Kind.GEO, "geoip-jp", Policy.DIRECT), CustomRule(Kind.GEO, "geosite-google", Policy.PROXY)), rules.toSet())
        assertEquals(setOf("geoip-jp", "geosite-google"), vm.state.value.downloadedRuleSetTags)
        // Sets are stored as rules/<tag>.json, the folder TunnelController lists when it builds
        // the core config.
        assertTrue(File(dir, "rules/geosite-google.json").readText().contains("google.com"))

        // The tick snapshot lets the wait tell this toast apart from any earlier one.
        val tick = vm.state.value.toastTick
        vm.downloadRuleSet("geoip-zz")  // the panel has no such set: 404
        assertEquals("下载失败", vm.state.await({ it }) { it.toastTick > tick }.toast)
        // The failed tag must not join the usable sets.
        assertEquals(setOf("geoip-jp", "geosite-google"), vm.state.value.usableRuleSetTags)

        vm.removeRuleSet("geosite-google")
        assertFalse(File(dir, "rules/geosite-google.json").exists())
        assertEquals(setOf("geoip-jp"), vm.state.value.downloadedRuleSetTags)
    }

    @Test
    fun `country database is downloaded, looks up node countries, survives a failed update and is removed`() = runBlocking {
        // Builds RoutingFlows on a bare VmContext, with no view model, sharing the temp dir's
        // settings.
        val gateway = GatewayClient(panel.baseUrl)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scopes += it }
        val ctx = VmContext(gateway, Prefs(File(dir, "settings.json")), dir, scope)
        val routing = RoutingFlows(ctx)
        // An empty source asks for the default URL, which is checked as geoSourceUrl further down.
        routing.updateGeo("")
        val info = ctx.state.await({ it.geoFileInfo }) { it != null }!!
        assertEquals("已更新", ctx.state.value.geoStatus)
        assertEquals(File(dir, "geo/GeoLite2-Country.mmdb").length(), info.sizeBytes)
        assertTrue(info.buildEpochSeconds!! > System.currentTimeMillis() / 1000 - 600)

        // IpDatabase mode then maps each node's server address to a country through the downloaded
        // database.
        val nodes = SingBoxConfigParser.parse(gateway.subscription(gateway.login("demo", "demo@example.com", "demo1234").token)).nodes
        ctx.update { it.copy(nodes = nodes) }
        routing.setNodeFlagSource(NodeFlagSource.IpDatabase)
        val tokyo = nodes.first { "Tokyo" in it.tag }.server!!
        assertEquals("jp", ctx.state.await({ it.nodeIPCountry }) { it.isNotEmpty() }[tokyo])

        val tick = ctx.state.value.toastTick
        routing.updateGeo("${panel.baseUrl}/geo/missing.mmdb")
        ctx.state.await({ it.toastTick }) { it > tick }
        // A failed update keeps the status, the file info and the last good source URL.
        assertEquals("已更新" to info, ctx.state.value.geoStatus to ctx.state.value.geoFileInfo)
        assertEquals("${panel.baseUrl}/geo/GeoLite2-Country.mmdb", ctx.state.value.geoSourceUrl)

        routing.removeGeo()
        assertNull(ctx.state.value.geoFileInfo)
        assertEquals("未安装", ctx.state.value.geoStatus)
        // Removing the database also empties the node-to-country map.
        ctx.state.await({ it.nodeIPCountry }) { it.isEmpty() }
        // Gives the runBlocking body a Unit result, as JUnit requires.
        Unit
    }

    @Test
    fun `a home region without its rule set asks before connecting, and download-and-start fetches it and connects`() {
        val vm = vm()
        vm.setPlatformCode("demo")
        vm.submitCode()
        vm.state.await({ it.phase }) { it == AppPhase.Login }
        vm.setUsername("demo@example.com")
        vm.setPassword("demo1234")
        vm.login()
        vm.state.await({ it.phase }) { it == AppPhase.Dashboard }
        vm.loadNodes()
        vm.state.await({ it.nodes }) { it.isNotEmpty() }
        vm.setRegion("hk")
        vm.toggleConnect()
        // hk has no downloaded set, so connecting stops at a prompt.
        assertEquals("hk", vm.state.await({ it.regionDownloadPrompt }) { it != null })
        vm.downloadRegionAndConnect()
        // downloadRegionAndConnect fetches geoip-hk, clears the prompt and brings the tunnel On
        // without another toggle.
        vm.state.await({ it.tunnel }) { it == TunnelStatus.On }
        assertNull(vm.state.value.regionDownloadPrompt)
        assertTrue(File(dir, "rules/geoip-hk.json").isFile)
        // Disconnects so the core process does not outlive the test.
        vm.toggleConnect()
        vm.state.await({ it.tunnel }) { it == TunnelStatus.Off }
    }
}
