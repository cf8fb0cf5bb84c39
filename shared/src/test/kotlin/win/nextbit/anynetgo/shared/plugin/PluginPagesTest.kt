/*
 * Tests the URL and policy helpers behind plugin pages. They cover which pages a config offers,
 * how ticket links are built and checked, which external links may open, and when the notice bell
 * pulses.
 */
package win.nextbit.anynetgo.shared.plugin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.model.AppConfig
import win.nextbit.anynetgo.shared.model.PluginConfig

class PluginPagesTest {
    private val config = AppConfig(plugin = PluginConfig("http://127.0.0.1:8080/ui", listOf("support", "shop", "notices")))

    @Test
    fun `pages come from the config, shop only with purchases`() {
        // shop is left out when purchases are not allowed, and the configured order is kept.
        assertEquals(listOf("support", "notices"), PluginPages.available(config, allowPurchases = false).map { it.id })
        // A page URL is the ui base, then a slash, then the page id.
        assertEquals("http://127.0.0.1:8080/ui/shop", PluginPages.page("shop", config, allowPurchases = true)?.url)
        assertNull(PluginPages.uiBase(AppConfig()))
    }

    @Test
    fun `ticket targets stay on the ui origin and ticket parameters are added and stripped`() {
        val base = "http://127.0.0.1:8080/ui/"
        // A relative target resolves against the base; another host or a non-web scheme gives
        // null.
        assertEquals("http://127.0.0.1:8080/ui/invite", PluginPages.ticketTarget("invite", base))
        assertNull(PluginPages.ticketTarget("http://127.0.0.2/x", base))
        assertNull(PluginPages.ticketTarget("javascript:alert(1)", base))

        val url = PluginPages.openUrl("http://127.0.0.1/ui?a=1&ticket=old#/shop", "t k", "dark", "zh-Hans")
        // The old ticket is replaced in place and form-encoded, so a space becomes +. theme and
        // lang are appended, and the fragment stays last.
        assertEquals("http://127.0.0.1/ui?a=1&ticket=t+k&theme=dark&lang=zh-Hans#/shop", url)
        // Only the ticket pair is removed; when nothing else is left, the ? goes too.
        assertEquals("http://127.0.0.1/ui?a=1&theme=dark&lang=zh-Hans#/shop", PluginPages.withoutTicket(url))
        assertEquals("http://127.0.0.1/ui", PluginPages.withoutTicket("http://127.0.0.1/ui?ticket=x"))

        val ticket = PanelTicket("http://127.0.0.1/panel?ticket=x")
        assertEquals(ticket.url, PanelBrowser.target(ticket, null))
        assertEquals("http://127.0.0.1/b", PanelBrowser.target(ticket.copy(browserUrl = "http://127.0.0.1/b"), "127.0.0.1"))
        assertNull(PanelBrowser.target(ticket, "http://127.0.0.2/page"))
        assertNull(PanelBrowser.target(null, null))
    }

    @Test
    fun `external links allow web and mail only`() {
        listOf("https://127.0.0.1/a", "http://localhost", "mailto:a@b.test").forEach { assertTrue(ExternalLink.allowed(it), it) }
        // Also refused: https without a host and mailto without an address.
        listOf("javascript:alert(1)", "file:///etc/passwd", "data:text/html,x", "intent://x", "https:///nohost", "mailto:")
            .forEach { assertFalse(ExternalLink.allowed(it), it) }
    }

    @Test
    fun `bell pulses for a recent unseen notice`() {
        val now = 1_000_000_000L
        // The arguments read as latest notice time, last seen time and now. A notice 60 s old
        // pulses if it was never seen or was seen earlier, but not if it was seen at that same
        // time.
        assertTrue(NoticeBadge.shouldPulse(now - 60, null, now))
        assertTrue(NoticeBadge.shouldPulse(now - 60, now - 120, now))
        assertFalse(NoticeBadge.shouldPulse(now - 60, now - 60, now))
        assertFalse(NoticeBadge.shouldPulse(null, null, now))
        // A notice one second past the window no longer pulses.
        assertFalse(NoticeBadge.shouldPulse(now - NoticeBadge.PULSE_WINDOW_SECONDS - 1, null, now))
    }
}
