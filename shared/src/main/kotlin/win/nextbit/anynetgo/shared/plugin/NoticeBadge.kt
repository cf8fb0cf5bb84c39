package win.nextbit.anynetgo.shared.plugin

/** Whether the notice bell pulses. */
object NoticeBadge {
    /** A notice older than this (seconds) no longer pulses, seen or not. */
    const val PULSE_WINDOW_SECONDS = 7 * 24 * 3600L

    /** True when the latest notice ([latestAt], epoch seconds) is newer than the last seen one and recent relative to [now]. */
    fun shouldPulse(latestAt: Long?, seenAt: Long?, now: Long): Boolean =
        latestAt != null && (seenAt == null || latestAt > seenAt) && now - latestAt <= PULSE_WINDOW_SECONDS
}
