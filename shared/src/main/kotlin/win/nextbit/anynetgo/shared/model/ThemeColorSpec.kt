package win.nextbit.anynetgo.shared.model

import kotlinx.serialization.Serializable

/**
 * An operator colour as hex strings: one [value] for both themes, or a [light]/[dark] pair.
 * The UI uses the pair when both sides parse, else [value], else whichever side parsed.
 */
@Serializable
data class ThemeColorSpec(val value: String? = null, val light: String? = null, val dark: String? = null)
