/*
 * Tests the outbound-list parser and the helpers that infer a node's country and region name. The
 * parse test uses one sample that mixes valid proxy nodes, group and helper outbounds, malformed
 * entries, a duplicate tag and a bare string. The other tests check country detection and when a
 * custom rule overrides the home region.
 */
package win.nextbit.anynetgo.shared.config

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule.Kind
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule.Policy

class SingBoxConfigParserTest {
    /**
     * Of the 18 entries, 8 are expected as nodes and 5 are selector, urltest or helper outbounds
     * that get skipped; the 5 rejections are then no-uuid, no-port, the second s, wg and "junk".
     */
    private val sample = """
        {"outbounds": [
          {"type": "selector", "tag": "proxy", "outbounds": ["auto"]},
          {"type": "urltest", "tag": "auto", "outbounds": ["a"]},
          {"type": "shadowsocks", "tag": "🇯🇵 Tokyo 01", "server": "127.0.0.1", "server_port": 8388,
           "method": "aes-128-gcm", "password": "p", "meta": {"country": "jp", "tags": ["x2"]}},
          {"type": "vmess", "tag": "HK-02", "server": "127.0.0.1", "server_port": 443, "uuid": "u",
           "transport": {"type": "ws"}, "tls": {"enabled": true}},
          {"type": "vless", "tag": "v", "server": "127.0.0.1", "server_port": 443, "uuid": "u",
           "tls": {"enabled": true, "reality": {"enabled": true}}},
          {"type": "trojan", "tag": "t", "server": "127.0.0.1", "server_port": 443, "password": "p"},
          {"type": "hysteria2", "tag": "h", "server": "127.0.0.1", "server_port": 443},
          {"type": "tuic", "tag": "q", "server": "127.0.0.1", "server_port": 443, "uuid": "u"},
          {"type": "http", "tag": "w", "server": "127.0.0.1", "server_port": 8080},
          {"type": "socks", "tag": "s", "server": "127.0.0.1", "server_port": 1080},
          {"type": "vmess", "tag": "no-uuid", "server": "127.0.0.1", "server_port": 443},
          {"type": "trojan", "tag": "no-port", "server": "127.0.0.1", "password": "p"},
          {"type": "socks", "tag": "s", "server": "127.0.0.1", "server_port": 1081},
          {"type": "wireguard", "tag": "wg", "server": "127.0.0.1", "server_port": 51820},
          "junk",
          {"type": "direct", "tag": "direct"}, {"type": "block", "tag": "block"}, {"type": "dns", "tag": "dns-out"}
        ]}
    """.trimIndent()

    @Test
    fun `proxy outbounds become nodes, helpers are skipped and malformed ones reported`() {
        val parsed = SingBoxConfigParser.parse(sample)
        // Nodes keep their input order, and of the two entries tagged s only the first one, on
        // port 1080, survives, as the last check confirms.
        assertEquals(listOf("🇯🇵 Tokyo 01", "HK-02", "v", "t", "h", "q", "w", "s"), parsed.nodes.map { it.tag })
        assertEquals(5, parsed.rejected.size, parsed.rejected.toString())
        val ss = parsed.nodes[0]
        // The leading flag is dropped from the display name.
        assertEquals("Tokyo 01", ss.displayName)
        assertEquals(listOf("x2"), ss.tags)
        assertEquals(8388, ss.serverPort)
        // meta is read into the node's fields and removed from the stored outbound.
        assertFalse("meta" in ss.outbound)
        assertEquals(listOf("VMess", "WS", "TLS"), parsed.nodes[1].transports)
        // With reality enabled the label is Reality, and no separate TLS entry appears.
        assertEquals(listOf("VLESS", "Reality"), parsed.nodes[2].transports)
        assertEquals(1080, parsed.nodes.last().serverPort)

        // Invalid JSON and a document without outbounds both raise ParseException.
        assertThrows<SingBoxConfigParser.ParseException> { SingBoxConfigParser.parse("{not json") }
        assertThrows<SingBoxConfigParser.ParseException> { SingBoxConfigParser.parse("""{"inbounds": []}""") }
    }

    @Test
    fun `countries come from flags, words and code tokens`() {
        // The sources checked are a flag emoji, place names in Chinese, a city name and a code
        // token, where UK maps to gb.
        assertEquals("jp", NodeCountry.code("🇯🇵 Node"))
        assertEquals("hk", NodeCountry.code("香港 01"))
        assertEquals("id", NodeCountry.code("印度尼西亚 1"))
        assertEquals("us", NodeCountry.code("Los Angeles"))
        assertEquals("gb", NodeCountry.code("UK-3"))
        // "us" inside "Plus" is not taken as a code, so a code token has to stand alone.
        assertNull(NodeCountry.code("Plus node"))
        // The metadata country wins over the name and comes back lower-cased.
        assertEquals("de", NodeDisplay.countryByName("node 1", NodeMeta(country = "DE")))
        // Codes match case-insensitively; an unknown code comes back upper-cased as its own name.
        assertEquals("日本", RegionCatalog.name("JP"))
        assertEquals("XX", RegionCatalog.name("xx"))
    }

    @Test
    fun `only a non-direct rule on a home tag overrides the home region`() {
        val home = listOf("geoip-cn", "geosite-cn")
        // The result is true only when all three hold: kind GEO, a value in the home list and a
        // policy other than DIRECT. Each of the next three cases breaks exactly one of these.
        assertTrue(CustomRule(Kind.GEO, "geoip-cn", Policy.PROXY).overridesHomeRegion(home))
        assertFalse(CustomRule(Kind.GEO, "geoip-cn", Policy.DIRECT).overridesHomeRegion(home))
        assertFalse(CustomRule(Kind.GEO, "geoip-jp", Policy.BLOCK).overridesHomeRegion(home))
        assertFalse(CustomRule(Kind.DOMAIN_SUFFIX, "geoip-cn", Policy.PROXY).overridesHomeRegion(home))
    }
}
