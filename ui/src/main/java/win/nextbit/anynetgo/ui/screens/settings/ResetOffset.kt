/*
 * Animates the drag offset back to zero over 220 ms, the same cancel animation settleOffset uses.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun resetOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, tween(220))
}
