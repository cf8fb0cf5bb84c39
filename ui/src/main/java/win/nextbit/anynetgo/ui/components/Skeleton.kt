/*
 * Produces a pulsing placeholder background. One composable runs an infinite transition that
 * swings an alpha value between 0.1 and 0.24. A Modifier extension applies that alpha to the
 * theme's secondary text colour as a background with a rounded shape.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * 统一的骨架屏 shimmer，用于占位复用。
 *
 * 调用方式：
 * ```
 * Box(modifier = Modifier
 *     .fillMaxWidth()
 *     .height(48.dp)
 *     .skeleton())
 * ```
 */

@Composable
fun rememberShimmerAlpha(): Float {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Each 820ms tween runs one way and Reverse plays it back, so one full pulse from 0.1 up to
    // 0.24 and back takes 1640ms.
    val alpha by transition.animateFloat(
        initialValue = 0.1f,
        targetValue = 0.24f,
        animationSpec = infiniteRepeatable(
            animation = tween(820),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "shimmerAlpha",
    )
    return alpha
}

@Composable
fun Modifier.skeleton(shape: Shape = RoundedCornerShape(6.dp)): Modifier {
    val base = LocalBrandTheme.current.textSecondary
    // Every skeleton call remembers its own transition, so placeholders composed at different
    // moments pulse out of step.
    val alpha = rememberShimmerAlpha()
    return this.background(color = base.copy(alpha = alpha), shape = shape)
}
