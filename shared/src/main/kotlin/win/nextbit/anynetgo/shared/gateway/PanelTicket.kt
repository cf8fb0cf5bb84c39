package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.Serializable

/** A short-lived panel login ticket: the ticketed in-app [url], and the URL for the external browser when it differs. */
@Serializable
data class PanelTicket(val url: String, val browserUrl: String? = null)
