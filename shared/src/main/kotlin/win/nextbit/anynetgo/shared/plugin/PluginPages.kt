package win.nextbit.anynetgo.shared.plugin

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.model.AppConfig

/** A page of the operator's plugin web UI; [id] names it (support, invite, traffic, shop, notices, ...). */
data class PluginPage(val id: String, val url: String)

/** Where the customer-service entry leads: the plugin support page or a plain URL. */
sealed interface CustomerServiceTarget {
    data class SupportPage(val page: PluginPage) : CustomerServiceTarget

    data class Url(val url: String) : CustomerServiceTarget
}

/** The plugin pages the operator's config enables, and the URLs that open them. */
object PluginPages {
    /** Pages that sell something; offered only where purchases are allowed. */
    private val PURCHASE_PAGES = setOf("shop")

    /** The plugin web UI's base URL, null when the operator has none. */
    fun uiBase(config: AppConfig?): String? = config?.plugin?.uiBase?.trim()?.takeIf { it.isNotEmpty() }

    /** One page per configured id (url = base + id), purchase pages dropped unless [allowPurchases]. */
    fun available(config: AppConfig?, allowPurchases: Boolean): List<PluginPage> {
        val base = uiBase(config) ?: return emptyList()
        return config?.plugin?.pages.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            .filter { allowPurchases || it !in PURCHASE_PAGES }
            .map { PluginPage(it, if (base.endsWith("/")) base + it else "$base/$it") }
    }

    fun page(id: String, config: AppConfig?, allowPurchases: Boolean): PluginPage? =
        available(config, allowPurchases).firstOrNull { it.id == id }

    /** True when the panel's open mode sends it to the external browser. */
    fun opensInBrowser(openMode: String?): Boolean = openMode == "browser"

    /** [target] resolved against [uiBase]; null when unparsable, not http(s), or outside uiBase's origin. */
    fun ticketTarget(target: String, uiBase: String): String? = try {
        val base = URI(uiBase)
        val resolved = base.resolve(target)
        resolved.toString().takeIf { isHttp(resolved) && sameOrigin(base, resolved) }
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: java.net.URISyntaxException) {
        null
    }

    /** [url] carrying the plugin [ticket], the [theme] ("dark"/"light") and the UI [locale] as `ticket`, `theme`, `lang`. */
    fun openUrl(url: String, ticket: String, theme: String, locale: String): String =
        withQuery(url, setOf("ticket", "theme", "lang"), listOf("ticket" to ticket, "theme" to theme, "lang" to locale))

    /** [url] without its `ticket` parameter, safe to hand on. */
    fun withoutTicket(url: String): String = withQuery(url, setOf("ticket"), emptyList())
}

/** Where the browser goes with a panel ticket. */
object PanelBrowser {
    /**
     * The ticket's browser URL, else its in-app URL; null without a ticket. With [host] (a host name or a
     * URL) the ticket is only handed to that host: null when the ticket URL points elsewhere.
     */
    fun target(ticket: PanelTicket?, host: String?): String? {
        val url = ticket?.let { it.browserUrl ?: it.url } ?: return null
        if (host == null) return url
        val want = hostOf(host) ?: host.trim()
        return url.takeIf { hostOf(it).equals(want, ignoreCase = true) }
    }
}

/** The User-Agent suffix of the plugin web view: app, version, platform and UI language. */
fun pluginUserAgentSuffix(appVersion: String, platform: String, localeTag: String): String =
    "AnyNetGo/$appVersion ($platform; $localeTag)"

private fun hostOf(url: String): String? = try {
    URI(url.trim()).host
} catch (e: java.net.URISyntaxException) {
    null
}

private fun isHttp(uri: URI) = uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrEmpty()

private fun sameOrigin(a: URI, b: URI): Boolean =
    a.scheme.equals(b.scheme, ignoreCase = true) && a.host.equals(b.host, ignoreCase = true) && port(a) == port(b)

private fun port(u: URI) = if (u.port != -1) u.port else if (u.scheme.equals("https", ignoreCase = true)) 443 else 80

/** [url] with the [drop] query parameters removed and [add] appended (encoded); a `#fragment` stays last. */
private fun withQuery(url: String, drop: Set<String>, add: List<Pair<String, String>>): String {
    val fragment = url.indexOf('#').let { if (it >= 0) url.substring(it) else "" }
    val head = url.removeSuffix(fragment)
    val base = head.substringBefore('?')
    val kept = head.substringAfter('?', "").split('&')
        .filter { it.isNotEmpty() && paramName(it) !in drop }
    val params = kept + add.map { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
    return base + (if (params.isEmpty()) "" else params.joinToString("&", prefix = "?")) + fragment
}

private fun paramName(pair: String): String = pair.substringBefore('=').let {
    try {
        URLDecoder.decode(it, Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        it
    }
}
