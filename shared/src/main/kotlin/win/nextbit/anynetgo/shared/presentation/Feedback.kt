package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.net.SiteReachability

/** Style of a toast; Warning stays until closed. */
enum class ToastKind { Success, Info, Error, Warning }

/** A home region the picker offers (ISO code); not [usable] while its rule set is unavailable. */
data class RegionCandidate(val code: String, val usable: Boolean)

/** Probe of one site in the reachability dialog (no entry = not probed). */
sealed interface SiteProbeState {
    data object Testing : SiteProbeState

    data class Done(val outcome: SiteReachability.Outcome) : SiteProbeState
}

/** Result of testing the chain (front) proxy. */
sealed interface FrontProxyTest {
    data object Testing : FrontProxyTest

    /** Reached through the proxy in [ms] milliseconds. */
    data class Success(val ms: Int) : FrontProxyTest

    /** Failed, with a zh message to show. */
    data class Failure(val message: String) : FrontProxyTest
}
