package win.nextbit.anynetgo.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object UsageHealth {

    /** Color stops keyed by the “remaining” fraction. */
    private val stops: List<Pair<Float, Color>> = listOf(
        0.00f to Color(0xFFFA5252),
        0.12f to Color(0xFFFF922B),
        0.30f to Color(0xFFFCC419),
        0.60f to Color(0xFF94D82D),
        1.00f to Color(0xFF37B24D),
    )

    /** Color for [remaining] in 0f..1f (1 = healthy, 0 = depleted). */
    fun color(remaining: Float): Color {
        val r = remaining.coerceIn(0f, 1f)
        val upper = stops.indexOfFirst { it.first >= r }
        // Only NaN gets here, since coercion keeps other values at or below the last stop (1.0).
        if (upper < 0) return stops.last().second
        if (upper == 0) return stops.first().second
        val (loAt, loColor) = stops[upper - 1]
        val (hiAt, hiColor) = stops[upper]
        val span = hiAt - loAt
        // Example: 0.45 lies between stops 0.30 and 0.60, so t = 0.15 / 0.30 = 0.5, halfway
        // between those two colors.
        val t = if (span > 0f) (r - loAt) / span else 0f
        return lerp(loColor, hiColor, t.coerceIn(0f, 1f))
    }

    /** Horizontal brush from a 78% alpha version of [color] to the full color. */
    fun brush(remaining: Float): Brush {
        val c = color(remaining)
        return Brush.horizontalGradient(
            listOf(c.copy(alpha = 0.78f), c)
        )
    }
}
