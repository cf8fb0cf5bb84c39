package win.nextbit.anynetgo.ui.anim

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.withSign

/** Continuous-curvature ("squircle") shape via superellipse |x|^n + |y|^n = 1.
 *  n defaults to 5. */
class Squircle(private val n: Float = 5f) : Shape {
    /**
     * A new path is built on each call from the current width, height and exponent.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(squirclePath(size.width, size.height, n))
}

fun squirclePath(
    width: Float,
    height: Float,
    n: Float,
    cx: Float = width / 2f,
    cy: Float = height / 2f,
): Path {
    val rx = width / 2f
    val ry = height / 2f
    // Exponents below 2 are raised to 2, which draws a plain ellipse; this keeps 2/exp at or below
    // 1.
    val exp = maxOf(2f, n)
    val path = Path()
    val steps = 120
    for (i in 0..steps) {
        val th = 2 * PI * i / steps
        val ct = cos(th)
        val st = sin(th)
        // The sign is restored after the power so each quadrant mirrors. Example: n=4 at 45° gives
        // 0.707^0.5 ≈ 0.841 of rx.
        val x = cx + rx * abs(ct).pow(2.0 / exp).withSign(ct).toFloat()
        val y = cy + ry * abs(st).pow(2.0 / exp).withSign(st).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}
