package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether the current layout is in wide mode. */
val LocalWideLayout: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

val WIDE_THRESHOLD = 600.dp
private val READABLE_MAX = 620.dp

/** In wide mode caps the width to [max] and aligns to the top centre, else fills the width. */
@Composable
fun BoxScope.readableWidth(max: Dp = READABLE_MAX): Modifier =
    if (LocalWideLayout.current)
        /**
         * This sets an exact width rather than a cap. The parent's constraints still coerce it
         * down when narrower. Without a provider the local is false, so the modifier fills the
         * width.
         */
        Modifier.width(max).align(Alignment.TopCenter)
    else Modifier.fillMaxWidth()
