package win.nextbit.anynetgo.shared.model

/** Facts about the installed GeoLite2 country database: file size and build time (epoch seconds, if known). */
data class GeoFileInfo(val sizeBytes: Long, val buildEpochSeconds: Long?)
