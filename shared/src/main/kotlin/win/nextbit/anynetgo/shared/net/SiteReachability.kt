package win.nextbit.anynetgo.shared.net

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

}
