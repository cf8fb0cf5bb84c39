/*
 * Builds flag emoji from two-letter codes by mapping each letter to a regional indicator code
 * point.
 */
package win.nextbit.anynetgo.ui.util

/** ISO-3166 国家代码（两字母，不分大小写）→ 国旗 emoji；非法返回空串。 */
fun flagEmoji(code: String): String {
    if (code.length != 2) return ""
    val c = code.uppercase()
    if (c[0] !in 'A'..'Z' || c[1] !in 'A'..'Z') return ""
    // For example, "cn" gives 0x1F1E8 and 0x1F1F3.
    val first = 0x1F1E6 + (c[0] - 'A')
    val second = 0x1F1E6 + (c[1] - 'A')
    return surrogatePair(first) + surrogatePair(second)
}

private fun surrogatePair(codePoint: Int): String {
    // For example, 0x1F1E6 becomes 0xF1E6, which splits into high 0xD83C and low 0xDDE6.
    val v = codePoint - 0x10000
    val high = (0xD800 + (v shr 10)).toChar()
    val low = (0xDC00 + (v and 0x3FF)).toChar()
    return charArrayOf(high, low).concatToString()
}
