package win.nextbit.anynetgo.shared.model

import kotlinx.serialization.Serializable

/** The signed-in account as the account tab shows it: plan, traffic in bytes, expiry in epoch seconds (null = none). */
@Serializable
data class AccountInfo(
    val email: String,
    val planName: String,
    val usedBytes: Long,
    val totalBytes: Long,
    val expiresAt: Long? = null,
)
