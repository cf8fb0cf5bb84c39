package win.nextbit.anynetgo.shared.plugin

import java.net.URI
import java.net.URISyntaxException

/** Which links may leave the app for the system browser/mail client. */
object ExternalLink {
    /** http(s) with a host, or mailto with an address; every other scheme (javascript:, file:, data:, ...) is refused. */
    fun allowed(url: String): Boolean {
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return false
        }
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> !uri.host.isNullOrEmpty()
            "mailto" -> !uri.schemeSpecificPart.isNullOrBlank()
            else -> false
        }
    }
}
