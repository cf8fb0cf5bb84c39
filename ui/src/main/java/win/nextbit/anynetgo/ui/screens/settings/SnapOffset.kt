/*
 * Applies each drag delta to the panel offset instantly, without animation.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun snapOffset(offsetX: Animatable<Float, AnimationVector1D>, dragAmount: Float, widthPx: MutableState<Float>) {
    // Clamped to 0..width: with width 1080, offset 1050 and delta 60, the target is 1080.
    val target = (offsetX.value + dragAmount).coerceIn(0f, widthPx.value)
    offsetX.snapTo(target)
}
