package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr

private const val BARS = 4

/** Lit bars for a latency: under 300 ms all four, then one fewer per step up to 1 s. */
private fun barsFor(ms: Int): Int = when {
    ms < 300 -> 4
    ms < 600 -> 3
    ms < 1000 -> 2
    else -> 1
}

/**
 * A node's latency as four rising bars (22×16 dp) with the value beside them: lit in [connected]
 * by latency, a sweep in [idle] while a test runs without a result yet, [failed] with "超时" when
 * tested without a latency, dimmed [idle] when untested.
 */
@Composable
fun NodeSignalBars(
    latency: Int?,
    isTesting: Boolean,
    hasResult: Boolean,
    connected: Color,
    idle: Color,
    failed: Color,
    modifier: Modifier = Modifier,
) {
    // The sweep position runs 0..BARS once per 800 ms; the animation exists only while sweeping.
    val sweep = if (isTesting && !hasResult) {
        rememberInfiniteTransition(label = "signalSweep").animateFloat(
            0f, BARS.toFloat(), infiniteRepeatable(tween(800, easing = LinearEasing)), label = "sweep",
        )
    } else null
    val dim = idle.copy(alpha = 0.3f)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        when {
            hasResult && latency != null -> Text("$latency ms", color = connected, fontSize = 11.sp, maxLines = 1)
            hasResult -> Text(tr("超时"), color = failed, fontSize = 11.sp, maxLines = 1)
        }
        Canvas(Modifier.size(22.dp, 16.dp)) {
            val w = 4.dp.toPx()
            val gap = (size.width - w * BARS) / (BARS - 1)
            for (i in 0 until BARS) {
                val color = when {
                    hasResult && latency != null -> if (i < barsFor(latency)) connected else dim
                    hasResult -> failed.copy(alpha = 0.45f)
                    sweep != null -> if (i == sweep.value.toInt().coerceAtMost(BARS - 1)) idle else dim
                    else -> dim
                }
                // Bar i rises to (i + 1) / BARS of the height, bottom-aligned.
                val h = size.height * (i + 1) / BARS
                drawRoundRect(color, Offset(i * (w + gap), size.height - h), Size(w, h), CornerRadius(w / 3))
            }
        }
    }
}
