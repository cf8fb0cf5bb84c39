package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Line of [data] (oldest first) across the full width, scaled so the largest sample touches the
 * top, with a fading area below it. Fewer than two samples draw nothing.
 */
@Composable
fun Sparkline(data: List<Double>, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        if (data.size < 2) return@Canvas
        val stroke = 2.dp.toPx()
        val max = data.max().takeIf { it > 0.0 } ?: 1.0
        val stepX = size.width / (data.size - 1)
        // Half the stroke stays free at the top and bottom so the line is not clipped.
        val usable = size.height - stroke
        val line = Path()
        data.forEachIndexed { i, v ->
            val x = i * stepX
            val y = stroke / 2 + usable * (1f - (v.coerceAtLeast(0.0) / max).toFloat())
            if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
        }
        val area = Path().apply {
            addPath(line)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(area, Brush.verticalGradient(listOf(color.copy(alpha = 0.28f), color.copy(alpha = 0f))))
        drawPath(line, color, style = Stroke(width = stroke, join = StrokeJoin.Round))
    }
}
