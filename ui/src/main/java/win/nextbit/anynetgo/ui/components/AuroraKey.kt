/*
 * Identifies one Aurora render; AuroraCacheStore returns its bitmap only when all four fields
 * match.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize

/**
 * Equality compares the palette list element by element, in order.
 */
internal data class AuroraKey(
    val size: IntSize,
    val palette: List<Color>,
    val dark: Boolean,
    val density: Float,
)
