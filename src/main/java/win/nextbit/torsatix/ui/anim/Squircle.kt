package win.nextbit.torsatix.ui.anim

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Continuous-curvature ("squircle") shape via superellipse |x|^n + |y|^n = 1.
 *  n defaults to 5. */
class Squircle(private val n: Float = 5f) : Shape {
    /**
     * A new path is built on each call from the current width, height and exponent.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(squirclePath(size.width, size.height, n))
}
