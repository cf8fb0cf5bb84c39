/*
 * Builds sing-box configs with CoreConfig from two parsed nodes and checks the JSON they produce.
 * It covers the DNS servers for each DNS mode, the inbounds, the selector default and detours, the
 * clash API address, and the route rules and rule sets. The plain base options are compared with
 * options that add LAN sharing, a front proxy, custom rules and home regions.
 */
package win.nextbit.anynetgo.shared.tunnel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.DnsSettings.DomesticMode
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule.Kind
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule.Policy
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy

class TunnelConfigTest {
    private val nodes = SingBoxConfigParser.parse(
        """{"outbounds": [
          {"type": "shadowsocks", "tag": "A", "server": "127.0.0.11", "server_port": 1, "method": "m", "password": "p"},
          {"type": "trojan", "tag": "B", "server": "127.0.0.12", "server_port": 2, "password": "p"}]}""",
    ).nodes
    /**
     * Only geoip-jp and geosite-jp have local rule-set paths; 1002 shows up as the clash API port
     * below.
     */
    private val runtime = CoreRuntime(1001, 1002, "s", mapOf("geoip-jp" to "/r/geoip-jp.json", "geosite-jp" to "/r/geosite-jp.json"))
    private val base = CoreOptions(nodes, selected = "B", urlTestUrl = "http://127.0.0.1/")

    private fun JsonObject.arr(key: String) = getValue(key).jsonArray.map { it.jsonObject }
    /**
     * Returns primitive content as a string, so numbers compare as text, e.g. "7890"; a missing
     * key gives null.
     */
    private fun JsonObject.str(key: String) = get(key)?.jsonPrimitive?.content
    /**
     * Maps each DNS server tag to its address; a tag that appears twice would keep only its last
     * address.
     */
    private fun servers(dns: DnsSettings) = CoreConfig.build(base.copy(dns = dns), runtime).getValue("dns").jsonObject.arr("servers")
        .associate { it.str("tag") to it.str("address") }

    @Test
    fun `config carries DNS modes, LAN share, front proxy and routing rules`() {
        assertEquals(CoreConfig.TEMPLATE_DNS, servers(DnsSettings(domesticMode = DomesticMode.TEMPLATE))["dns-direct"])
        // In SYSTEM mode with Google abroad there are exactly two servers, and no dns-direct.
        assertEquals(mapOf("dns-remote" to "https://dns.google/dns-query", "dns-local" to "local"),
            servers(DnsSettings(foreignPreset = SingBoxConfigParser.ForeignDNS.GOOGLE, domesticMode = DomesticMode.SYSTEM)))
        assertEquals("10.0.0.53", servers(DnsSettings(domesticMode = DomesticMode.CUSTOM, domesticCustom = "10.0.0.53"))["dns-direct"])
        // With DoH for all, the DoH URL becomes the remote server, and again only two servers
        // remain.
        assertEquals(mapOf("dns-remote" to "https://10.0.0.9/dns-query", "dns-local" to "local"),
            servers(DnsSettings(allDohEnabled = true, allDohServer = "https://10.0.0.9/dns-query")))

        val plain = CoreConfig.build(base, runtime)
        assertEquals(listOf("tun-in", "mixed-in"), plain.arr("inbounds").map { it.str("tag") })
        val outbounds = plain.arr("outbounds").associateBy { it.str("tag") }
        // The proxy selector defaults to the node chosen in base.
        assertEquals("B", outbounds.getValue("proxy").str("default"))
        assertNull(outbounds.getValue("A")["detour"])
        assertFalse("front" in outbounds)
        assertEquals("127.0.0.1:1002", plain["experimental"]!!.jsonObject["clash_api"]!!.jsonObject.str("external_controller"))

        val rules = listOf(CustomRule(Kind.DOMAIN_SUFFIX, "a.test", Policy.BLOCK), CustomRule(Kind.GEO, "geoip-us", Policy.PROXY),
            CustomRule(Kind.GEO, "geosite-jp", Policy.PROXY))
        // geoip-xx and geoip-us have no runtime path, which tests how tags without a file are
        // handled.
        val full = CoreConfig.build(base.copy(lanSharePort = 7890, frontProxy = FrontProxy(server = "127.0.0.5", port = 1080),
            customRules = rules, homeRegionTags = listOf("geoip-jp", "geoip-xx")), runtime)
        // The LAN inbound comes after the fixed ones and listens on all interfaces.
        val lan = full.arr("inbounds").last()
        assertEquals(listOf("lan-in", "0.0.0.0", "7890"), listOf(lan.str("tag"), lan.str("listen"), lan.str("listen_port")))
        val chained = full.arr("outbounds").associateBy { it.str("tag") }
        assertEquals(listOf("front", "front"), listOf(chained.getValue("A").str("detour"), chained.getValue("B").str("detour")))
        assertEquals(listOf("socks", "127.0.0.5", "1080"), chained.getValue("front").let { listOf(it.str("type"), it.str("server"), it.str("server_port")) })
        val route = full.getValue("route").jsonObject
        // After the first four fixed rules come the custom rules in order, then the home-region
        // direct rule. The geoip-us and geoip-xx entries have no runtime path and are missing from
        // the output.
        assertEquals(
            listOf("""{"domain_suffix":["a.test"],"outbound":"block"}""", """{"rule_set":["geosite-jp"],"outbound":"proxy"}""",
                """{"rule_set":["geoip-jp"],"outbound":"direct"}"""),
            route.arr("rules").drop(4).map { it.toString() },
        )
        // Only rule sets that some rule uses get declared, in the order they are first used.
        assertEquals(listOf("geosite-jp", "geoip-jp"), route.arr("rule_set").map { it.str("tag") })
        // With no custom rules, rule_set is still present, as an empty array.
        assertEquals(JsonArray(emptyList()), CoreConfig.build(base, runtime).getValue("route").jsonObject.getValue("rule_set"))
    }
}
