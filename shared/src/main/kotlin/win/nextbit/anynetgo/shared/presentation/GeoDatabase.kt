package win.nextbit.anynetgo.shared.presentation

import com.maxmind.db.Reader
import java.io.File
import java.net.InetAddress
import win.nextbit.anynetgo.shared.model.GeoFileInfo

/** Reads a GeoLite2-format country database (MaxMind DB). The file is read into memory, so it is never held open. */
internal object GeoDatabase {
    /** Size and build time of [file]; throws when it is not a readable database. */
    fun info(file: File): GeoFileInfo = Reader(file, Reader.FileMode.MEMORY).use {
        GeoFileInfo(file.length(), it.metadata.buildDate.time / 1000)
    }

    /** Server (IP literal or host name, resolved) → lowercase ISO country code, for the servers the database knows. */
    fun countries(file: File, servers: Collection<String>): Map<String, String> =
        Reader(file, Reader.FileMode.MEMORY).use { reader ->
            servers.distinct().mapNotNull { server ->
                runCatching {
                    val record = reader.get(InetAddress.getByName(server), Map::class.java)
                    val country = (record?.get("country") ?: record?.get("registered_country")) as? Map<*, *>
                    (country?.get("iso_code") as? String)?.lowercase()
                }.getOrNull()?.let { server to it }
            }.toMap()
        }
}
