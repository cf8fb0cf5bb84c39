package win.nextbit.anynetgo.shared.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Operator details of a node, from the optional `meta` object of its outbound. */
@Serializable
data class NodeMeta(
    /** ISO country code of the node. */
    val country: String? = null,
    /** Labels shown as plain badges. */
    val tags: List<String> = emptyList(),
)

/**
 * One proxy node of the subscription. [tag] is unique; [transports] are the highlighted badges (protocol,
 * transport, TLS/Reality), [tags] the plain ones; [outbound] is the sing-box outbound to write into the core config.
 */
@Serializable
data class SingBoxNode(
    val tag: String,
    val type: String,
    val server: String?,
    val serverPort: Int?,
    val displayName: String,
    val transports: List<String>,
    val tags: List<String>,
    val meta: NodeMeta,
    val outbound: JsonObject,
)

/** How a node is presented. */
object NodeDisplay {
    /** The node's name without a leading flag emoji (the row draws its own flag). */
    fun name(tag: String): String = NodeCountry.stripFlag(tag).ifBlank { tag }

    /** Country (lowercase ISO code) by the node's name, else its meta; null shows a globe. */
    fun countryByName(tag: String, meta: NodeMeta): String? =
        NodeCountry.code(tag) ?: meta.country?.trim()?.lowercase()?.takeIf { it.length == 2 }
}
