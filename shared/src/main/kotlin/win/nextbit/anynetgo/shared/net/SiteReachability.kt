package win.nextbit.anynetgo.shared.net

import win.nextbit.anynetgo.shared.tunnel.ProxyDial

/** The well-known sites the reachability dialog probes. */
object SiteReachability {
    /** A probed site: [host] is probed over HTTPS, [brand] keys its logo. */
    data class Site(val host: String, val name: String, val brand: String)

    /** Result of one probe. */
    sealed interface Outcome {
        /** Answered after [ms] milliseconds. */
        data class Reachable(val ms: Int) : Outcome

        data object Unreachable : Outcome
    }

    val SITES: List<Site> = listOf(
        Site("www.google.com", "Google", "google"),
        Site("www.youtube.com", "YouTube", "youtube"),
        Site("github.com", "GitHub", "github"),
        Site("x.com", "X", "x"),
        Site("www.wikipedia.org", "Wikipedia", "wikipedia"),
        Site("www.netflix.com", "Netflix", "netflix"),
    )

    /**
     * Probes [host] (`name` or `name:port`, port 443 by default) with a timed TCP connect: through the HTTP proxy
     * on 127.0.0.1:[proxyPort] (CONNECT) when given, else direct. Blocking.
     */
    fun probe(host: String, proxyPort: Int?, timeoutMs: Int = 5000): Outcome {
        val port = host.substringAfterLast(':', "").toIntOrNull()
        val name = if (port == null) host else host.substringBeforeLast(':')
        val t0 = System.nanoTime()
        return runCatching {
            if (proxyPort == null) ProxyDial.direct(name, port ?: 443, timeoutMs).close()
            else ProxyDial.http("127.0.0.1", proxyPort, name, port ?: 443, timeoutMs).close()
        }.fold({ Outcome.Reachable(ProxyDial.elapsedMs(t0)) }, { Outcome.Unreachable })
    }
}
