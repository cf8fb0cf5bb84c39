package win.nextbit.anynetgo.shared.update

/** Outcome of an update check. */
sealed interface UpdateState {
    /** A newer [version] downloadable from [url]; [mandatory] ones must be installed. */
    data class Available(val version: String, val notes: String, val url: String, val mandatory: Boolean) : UpdateState

    /** A newer version is published in a store, at [url]. */
    data class StoreUpdate(val url: String) : UpdateState

    data object UpToDate : UpdateState

    /** The check failed. */
    data object Unknown : UpdateState
}
