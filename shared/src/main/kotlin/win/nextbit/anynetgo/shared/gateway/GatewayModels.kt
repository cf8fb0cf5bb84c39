package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.Serializable
import win.nextbit.anynetgo.shared.model.AppConfig
import win.nextbit.anynetgo.shared.model.ThemeColorSpec

/** An operator site as the lookup answers it: lock state, branding ([logo] = base64 PNG) and app config. */
@Serializable
data class SiteConfig(
    val code: String,
    val locked: Boolean = false,
    val lockReason: String? = null,
    val name: String = "",
    val nameLocalized: Map<String, String> = emptyMap(),
    val subtitle: String = "",
    val logo: String? = null,
    val primaryColor: ThemeColorSpec? = null,
    val themeColors: Map<String, ThemeColorSpec> = emptyMap(),
    val themeMode: String? = null,
    val allowPurchases: Boolean = true,
    /** The operator serves only part of a shared resource for now (and has stopped purchases). */
    val degraded: Boolean = false,
    val appConfig: AppConfig? = null,
)

/** A signed-in session: the bearer [token] of the account [email]. */
@Serializable
data class GatewaySession(val token: String, val email: String)

/** A pairing session of a new device: the QR [payload], polled by [id] every [pollInterval] seconds. */
@Serializable
data class PairingSession(val id: String, val payload: String, val expiresAt: Long, val pollInterval: Int = 2)

/** One poll of a pairing: "waiting", "approved" (with the new session's [token] on [site]) or "expired". */
@Serializable
data class PairingPoll(val status: String, val token: String? = null, val email: String? = null, val site: String? = null)

/** The newest notice's time (epoch seconds; null = none) and the number of notices. */
@Serializable
data class NoticeSummary(val latestAt: Long? = null, val count: Int = 0)

/** The latest release of this platform in the update feed. */
@Serializable
data class ReleaseInfo(val version: String, val notes: String = "", val url: String, val mandatory: Boolean = false)

@Serializable
internal data class AccountReply(
    val email: String,
    val plan: String,
    val usedBytes: Long,
    val totalBytes: Long,
    val expiresAt: Long? = null,
)

@Serializable
internal data class TicketReply(val ticket: String)
