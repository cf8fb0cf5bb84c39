package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.SolarIcon

private val FlapLabelStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

/**
 * A pill showing [value]'s icon and label (a raw zh key, translated here) that flips split-flap
 * style when the value changes. It is as wide as the widest of [options], so it keeps its size
 * while cycling; a tap calls [onClick].
 */
@Composable
fun <T> FlapChip(
    value: T,
    options: List<T>,
    label: (T) -> String,
    icon: (T) -> String,
    tint: (T) -> Color,
    background: (T) -> Color,
    onClick: () -> Unit,
) {
    val measurer = rememberTextMeasurer()
    // Measured with the style Text will use (the ambient style merged with the label style).
    val style = LocalTextStyle.current.merge(FlapLabelStyle)
    val labels = (options + value).map { tr(label(it)) }
    val widest = with(LocalDensity.current) { labels.maxOf { measurer.measure(it, style).size.width }.toDp() }
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(background(value)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Icon 16dp + 6dp gap + the widest label.
        SplitFlapView(value, 22.dp + widest, 20.dp) { v ->
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                SolarIcon(icon(v), size = 16.dp, tint = tint(v))
                Text(tr(label(v)), color = tint(v), style = FlapLabelStyle, maxLines = 1, softWrap = false)
            }
        }
    }
}
