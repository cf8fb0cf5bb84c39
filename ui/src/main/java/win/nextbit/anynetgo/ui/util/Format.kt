/*
 * Turns raw numbers into display text: byte sizes and rates in 1024 steps, flag splitting for node
 * names, GB totals, UTC dates and clock strings. The date and time helpers do plain integer
 * calendar arithmetic and share pad2 for two-digit fields. Rate formatting reuses the binary size
 * formatter once a rate reaches 1 KiB/s.
 */
package win.nextbit.anynetgo.ui.util

import kotlin.math.roundToInt

/**
 * 字节格式化（1024 进制，保留一位小数；不足 1024 直接显示字节）。
 */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble() / 1024
    var unit = 0
    // Division stops at TB, so larger values show as big TB numbers rather than a further unit.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Rounds to one decimal place, e.g. 1,572,864 bytes is 1536 KB, then 1.5, so the result is
    // "1.5 MB".
    val rounded = (value * 10).roundToInt() / 10.0
    return "$rounded ${units[unit]}"
}

/**
 * 字节格式化（二进制 KiB=1024），最小单位为 KB；非正数显示 "0 KB"。
 */
fun formatBytesBinary(bytes: Long): String {
    if (bytes <= 0L) return "0 KB"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble() / 1024
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    val rounded = (value * 10).roundToInt() / 10.0
    return "$rounded ${units[unit]}"
}

/**
 * 速率格式化（二进制口径）。< 1KiB/s 直接显示字节/秒，否则复用 [formatBytesBinary]。
 */
fun formatSpeedBinary(bytesPerSecond: Long): String {
    // Negative rates are clamped to zero before the unit choice.
    val v = if (bytesPerSecond < 0) 0L else bytesPerSecond
    if (v == 0L) return "0 B/s"
    if (v < 1024) return "$v B/s"
    return "${formatBytesBinary(v)}/s"
}

/**
 * 拆出节点名开头的国旗 emoji（两个区域指示符代理对，U+1F1E6..U+1F1FF 各占一个 surrogate 高位）。
 * 返回 (国旗, 剩余文本)；无国旗则 (null, 原名)。
 */
fun stripLeadingFlag(name: String): Pair<String?, String> {
    // A flag is two UTF-16 pairs, each high 0xD83C with a low in DDE6..DDFF (regional letters
    // A–Z); the remaining text is trimmed.
    if (name.length >= 4 &&
        name[0] == '\uD83C' && name[1] in '\uDDE6'..'\uDDFF' &&
        name[2] == '\uD83C' && name[3] in '\uDDE6'..'\uDDFF'
    ) {
        return name.substring(0, 4) to name.substring(4).trim()
    }
    return null to name
}

/** 字节转 GB 字符串，如 "20.58G"；≥100G 时取整。 */
fun gb(bytes: Long): String {
    val g = (if (bytes < 0) 0L else bytes).toDouble() / (1024.0 * 1024 * 1024)
    // For example, 20 GiB gives "20.0G", and 150 GiB gives "150G".
    return if (g >= 100) "${g.roundToInt()}G" else "${(g * 100).roundToInt() / 100.0}G"
}

/** 把 Unix 秒换算成 UTC 日期 "yyyy-MM-dd"（按天数推算公历年月日，不依赖 java.util.Calendar）。 */
fun epochToYmd(epochSeconds: Long): String {
    // Counts days from 0000-03-01 so leap days fall at the end of each year; 400-year eras hold
    // 146097 days. Example: epoch 0 gives days 719468, era 4, doe 135080, yoe 369, doy 306, mp 10,
    // day 1, month 1, year 1970.
    val days = epochSeconds / 86400L + 719468
    val era = (if (days >= 0) days else days - 146096) / 146097
    val doe = days - era * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val d = doy - (153 * mp + 2) / 5 + 1
    val m = if (mp < 10) mp + 3 else mp - 9
    val year = if (m <= 2) y + 1 else y
    return "$year-${pad2(m)}-${pad2(d)}"
}

/** 毫秒时间戳转 "MM-dd HH:mm"（UTC）。 */
fun epochMsToShort(epochMs: Long): String {
    val totalSeconds = epochMs / 1000
    // The double modulo keeps the second of the day non-negative, so -1000 ms becomes 86399 and
    // shows 23:59.
    val secOfDay = ((totalSeconds % 86400) + 86400) % 86400
    val ymd = epochToYmd(totalSeconds)        // yyyy-MM-dd
    val mmdd = ymd.substringAfter('-')        // MM-dd
    val hh = pad2((secOfDay / 3600).toLong())
    val mm = pad2(((secOfDay % 3600) / 60).toLong())
    return "$mmdd $hh:$mm"
}

/** 把秒数格式化成 HH:MM:SS（负数按 0 处理）。 */
fun hms(totalSeconds: Long): String {
    val s = if (totalSeconds < 0) 0L else totalSeconds
    return "${pad2(s / 3600)}:${pad2((s % 3600) / 60)}:${pad2(s % 60)}"
}

/**
 * Values with more than two digits are left as they are, so hms of 360000 s starts with "100".
 */
private fun pad2(n: Long): String = n.toString().padStart(2, '0')
