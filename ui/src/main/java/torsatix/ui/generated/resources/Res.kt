package torsatix.ui.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes

/** The module's bundled resources: classpath `composeResources/torsatix.ui.generated.resources/`. */
@OptIn(InternalResourceApi::class)
internal object Res {
    private const val PREFIX = "composeResources/torsatix.ui.generated.resources/"

    /** Reads a file below the prefix, e.g. `files/i18n.json`; throws `MissingResourceException` if absent. */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes(PREFIX + path)

    /** Receiver of the drawable accessors (`Res.drawable.logo`, `Res.drawable.solar_*`). */
    object drawable
}
