package win.nextbit.anynetgo.shared.model

import kotlinx.serialization.Serializable

/** Current tunnel throughput in bytes per second. */
data class TrafficStats(val uplink: Long, val downlink: Long)

/** This device's tunnel traffic on one day ([day] as "yyyy-MM-dd"), in bytes. */
@Serializable
data class DayUsage(val day: String, val up: Long, val down: Long) {
    /** [up] in MiB, for the chart. */
    val upMB: Double get() = up / BYTES_PER_MB

    /** [down] in MiB, for the chart. */
    val downMB: Double get() = down / BYTES_PER_MB
}

private const val BYTES_PER_MB = 1024.0 * 1024.0
