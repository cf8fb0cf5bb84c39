package win.nextbit.anynetgo.ui.theme

import androidx.compose.ui.graphics.Color

// Parse a hex colour (#RGB / RGB / #RRGGBB / RRGGBB / #RRGGBBAA) into a Compose Color.
// Returns null for anything unparseable so callers fall back to theme defaults.
fun colorFromHex(hex: String): Color? {
    var s = hex.trim()
    if (s.startsWith("#")) s = s.substring(1)
    // Three digits expand per channel, e.g. "#abc" becomes "aabbcc"; four-digit forms return null.
    if (s.length == 3) s = s.map { "$it$it" }.joinToString("")

    if (s.length != 6 && s.length != 8) return null
    val v = s.toLongOrNull(16) ?: return null

    // Alpha is last, e.g. "FF000080" is red at 128/255 ≈ 0.5 alpha.
    return if (s.length == 6) {
        // RRGGBB → opaque
        Color(((v shr 16) and 0xFF) / 255f, ((v shr 8) and 0xFF) / 255f, (v and 0xFF) / 255f, 1f)
    } else {
        // RRGGBBAA
        Color(
            ((v shr 24) and 0xFF) / 255f,
            ((v shr 16) and 0xFF) / 255f,
            ((v shr 8) and 0xFF) / 255f,
            (v and 0xFF) / 255f
        )
    }
}
