package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

// Plain placeholder shapes in a 24×24 box: no brand artwork is carried.
private const val CIRCLE = "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z"
private const val ROUNDED_SQUARE = "M7 2h10a5 5 0 0 1 5 5v10a5 5 0 0 1-5 5H7a5 5 0 0 1-5-5V7a5 5 0 0 1 5-5z"

/** Glyph of each brand key of `SiteReachability.SITES`: one shape in the brand's own colour. */
private val BRAND_GLYPHS: Map<String, List<BrandPath>> = mapOf(
    "google" to listOf(BrandPath(0xFF4285F4, CIRCLE)),
    "youtube" to listOf(BrandPath(0xFFFF0033, ROUNDED_SQUARE)),
    "github" to listOf(BrandPath(0xFF8250DF, CIRCLE)),
    "x" to listOf(BrandPath(0xFF71767B, ROUNDED_SQUARE)),
    "wikipedia" to listOf(BrandPath(0xFF36B5A0, CIRCLE)),
    "netflix" to listOf(BrandPath(0xFFF5A623, ROUNDED_SQUARE)),
)

/** Drawn for a brand without a glyph. */
private val UNKNOWN_GLYPH = listOf(BrandPath(0xFF8E8E93, CIRCLE))

/** The glyph of [brand] (a site's brand key), [size] square, each path filled with its colour. */
@Composable
fun BrandIcon(brand: String, size: Dp) {
    val glyph = BRAND_GLYPHS[brand] ?: UNKNOWN_GLYPH
    val paths = remember(glyph) { glyph.map { PathParser().parsePathString(it.d).toPath() to Color(it.color) } }
    Canvas(Modifier.size(size)) {
        scale(this.size.minDimension / 24f, pivot = Offset.Zero) {
            paths.forEach { (path, color) -> drawPath(path, color) }
        }
    }
}
