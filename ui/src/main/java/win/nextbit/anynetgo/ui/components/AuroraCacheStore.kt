package win.nextbit.anynetgo.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/** Last-rendered Aurora bitmap together with the key it was rendered for. */
internal object AuroraCacheStore {
    private var key: AuroraKey? = null
    private var bitmap: ImageBitmap? = null

    /**
     * Holds a single entry: returns null before the first put or when the key differs.
     */
    fun get(k: AuroraKey): ImageBitmap? = bitmap.takeIf { key == k }
    fun put(k: AuroraKey, b: ImageBitmap) {
        key = k
        bitmap = b
    }
}
