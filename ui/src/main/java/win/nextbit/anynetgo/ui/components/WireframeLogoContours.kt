package win.nextbit.anynetgo.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path

/**
 * The outline [LogoReveal] traces before the logo fades in, scaled to a [sizePx] square: a plain
 * rounded square (the logo's clip shape) and a circle inside it, in drawing order.
 */
fun buildWireframeLogoContours(sizePx: Float): List<Path> {
    // Inset so the stroke (about 2.2% of the size) stays inside the canvas.
    val inset = sizePx * 0.04f
    val frame = Rect(inset, inset, sizePx - inset, sizePx - inset)
    val corner = sizePx * 0.22f
    val square = Path().apply { addRoundRect(RoundRect(frame, CornerRadius(corner))) }
    val circle = Path().apply { addOval(Rect(Offset(sizePx / 2, sizePx / 2), sizePx * 0.26f)) }
    return listOf(square, circle)
}
