package win.nextbit.anynetgo.shared.presentation

/** Which top-level screen the app is on. */
sealed interface AppPhase {
    /** Splash while the saved site and session load. */
    data object Launch : AppPhase

    /** Entering the operator's site code. */
    data object SiteCode : AppPhase

    data object Login : AppPhase

    data object Register : AppPhase

    /** Password reset by e-mail code. */
    data object Forgot : AppPhase

    /** Signed in. */
    data object Dashboard : AppPhase

    /** The site refuses this client (e.g. disabled or expired), with the reason to show. */
    data class Locked(val reason: String) : AppPhase

    /** The site could not be reached, with the reason to show; `retryAccess()` tries again. */
    data class Offline(val reason: String) : AppPhase
}

/**
 * Device pairing. New device showing a QR code: Starting → Waiting (payload shown) → Working → Dashboard,
 * or Failed. Signed-in device scanning it: Idle (camera) → Working → Success or Failed.
 */
enum class PairingStatus { Idle, Starting, Waiting, Working, Success, Failed }
