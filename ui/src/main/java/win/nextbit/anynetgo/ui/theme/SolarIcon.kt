package win.nextbit.anynetgo.ui.theme

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

/**
 * Draws a Solar icon looked up by [name]. The tint defaults to the
 * secondary text color of [LocalBrandTheme].
 */
@Composable
fun SolarIcon(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    tint: Color = LocalBrandTheme.current.textSecondary,
    contentDescription: String? = null,
    color: Color = tint,
) {
    // Unknown names do not throw, because solarRes maps them to the close-circle drawable. The
    // size modifier is appended after the caller's modifier.
    Icon(
        painter = painterResource(solarRes(name)),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = color,
    )
}

/** The (name, contentDescription, size, tint) order some callers use. */
@Composable
fun SolarIcon(name: String, contentDescription: String?, size: Dp, tint: Color) =
    SolarIcon(name, Modifier, size, tint, contentDescription)
