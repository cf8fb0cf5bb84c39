// Writes a country database in the MaxMind DB binary format 2.0 (the format of GeoLite2-Country), written from the
// format specification: an IPv4 search tree of 24-bit records, 16 zero bytes, the data section, then the metadata
// marker and map. Used by the panel stand-in to serve its own node addresses → country.
package win.nextbit.anynetgo.stubs.panel

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.IdentityHashMap

internal object Mmdb {
    /** Unsigned integer of a given MaxMind type (5 uint16, 6 uint32, 9 uint64). */
    private class UInt(val type: Int, val value: Long)

    private class Node { var left: Any? = null; var right: Any? = null }  // child: Node, data offset (Int) or null

    /** A database mapping each IPv4 address of [countries] (address → ISO code) as a /32 to `{"country": {...}}`. */
    fun countryDb(countries: Map<String, String>, buildEpoch: Long): ByteArray {
        val data = ByteArrayOutputStream()
        val offsets = HashMap<String, Int>()
        val root = Node()
        for ((ip, iso) in countries) {
            val offset = offsets.getOrPut(iso) {
                val names = COUNTRY_NAMES[iso]?.let { mapOf("en" to it.first, "zh-CN" to it.second) } ?: emptyMap()
                data.size().also { encode(data, mapOf("country" to mapOf("iso_code" to iso, "names" to names))) }
            }
            val bits = InetAddress.getByName(ip).address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
            var node = root
            for (i in 31 downTo 0) {
                val right = (bits shr i) and 1L == 1L
                if (i == 0) { if (right) node.right = offset else node.left = offset; break }
                val child = (if (right) node.right else node.left) as? Node ?: Node().also { if (right) node.right = it else node.left = it }
                node = child
            }
        }
        val nodes = mutableListOf(root)  // breadth-first numbering, root = 0
        var i = 0
        while (i < nodes.size) { nodes[i].let { n -> listOf(n.left, n.right).filterIsInstance<Node>().forEach { nodes += it } }; i++ }
        val index = IdentityHashMap<Node, Int>().apply { nodes.forEachIndexed { k, n -> put(n, k) } }
        val count = nodes.size
        fun record(child: Any?): Int = when (child) {
            is Node -> index.getValue(child)
            is Int -> count + 16 + child
            else -> count  // no data
        }
        val out = ByteArrayOutputStream()
        for (n in nodes) for (r in listOf(record(n.left), record(n.right))) { out.write(r shr 16); out.write(r shr 8); out.write(r) }
        out.write(ByteArray(16))
        data.writeTo(out)
        out.write(byteArrayOf(0xAB.toByte(), 0xCD.toByte(), 0xEF.toByte())); out.write("MaxMind.com".toByteArray())
        encode(out, mapOf(
            "node_count" to UInt(6, count.toLong()), "record_size" to UInt(5, 24), "ip_version" to UInt(5, 4),
            "database_type" to "GeoLite2-Country", "languages" to listOf("en", "zh-CN"),
            "binary_format_major_version" to UInt(5, 2), "binary_format_minor_version" to UInt(5, 0),
            "build_epoch" to UInt(9, buildEpoch),
            "description" to mapOf("en" to "Panel stand-in country database", "zh-CN" to "面板替身国家数据库"),
        ))
        return out.toByteArray()
    }

    /** Writes one data-section value: control byte (type, size), extended type byte, size bytes, payload. */
    private fun encode(out: ByteArrayOutputStream, v: Any) {
        when (v) {
            is String -> v.toByteArray().let { control(out, 2, it.size); out.write(it) }
            is Map<*, *> -> { control(out, 7, v.size); v.forEach { (k, x) -> encode(out, k as String); encode(out, x!!) } }
            is List<*> -> { control(out, 11, v.size); v.forEach { encode(out, it!!) } }
            is UInt -> {
                val bytes = (7 downTo 0).map { (v.value shr (8 * it)).toInt() and 0xFF }.dropWhile { it == 0 }
                control(out, v.type, bytes.size); bytes.forEach(out::write)
            }
            else -> error("unsupported MaxMind DB value $v")
        }
    }

    private fun control(out: ByteArrayOutputStream, type: Int, size: Int) {
        val head = (if (type <= 7) type else 0) shl 5
        when {
            size < 29 -> out.write(head or size)
            size < 285 -> out.write(head or 29)
            size < 65821 -> out.write(head or 30)
            else -> out.write(head or 31)
        }
        if (type > 7) out.write(type - 7)
        when {
            size < 29 -> {}
            size < 285 -> out.write(size - 29)
            size < 65821 -> (size - 285).let { out.write(it shr 8); out.write(it) }
            else -> (size - 65821).let { out.write(it shr 16); out.write(it shr 8); out.write(it) }
        }
    }
}
