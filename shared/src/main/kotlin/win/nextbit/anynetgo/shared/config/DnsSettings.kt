package win.nextbit.anynetgo.shared.config

import kotlinx.serialization.Serializable
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.ForeignDNS

/**
 * DNS choices. Foreign domains resolve through the proxy with [foreignCustom] (IP or DoH URL) when set,
 * else [foreignPreset]; domestic ones resolve direct per [domesticMode]. [allDohEnabled] with a non-blank
 * [allDohServer] sends every query to that DoH server through the proxy.
 */
@Serializable
data class DnsSettings(
    val foreignPreset: ForeignDNS = ForeignDNS.CLOUDFLARE,
    val foreignCustom: String = "",
    val domesticMode: DomesticMode = DomesticMode.TEMPLATE,
    val domesticCustom: String = "",
    val allDohEnabled: Boolean = false,
    val allDohServer: String = "",
) {
    /** Domestic resolver: the operator's template, the OS/router DNS, or [domesticCustom]. */
    enum class DomesticMode { TEMPLATE, SYSTEM, CUSTOM }
}
