package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import win.nextbit.anynetgo.ui.components.CardSheetContext

/**
 * When the user lifts their finger after a horizontal drag, decide whether
 * to "commit" the back gesture (auto-fling the panel off-screen, then leave)
 * or "cancel" (animate the panel back to x=0).
 *
 * Threshold: dragging past one-third of the panel width commits.
 *
 * On commit, the card's `onLeave` runs if [card] provides one; otherwise
 * [pop] is called.
 */
internal suspend fun settleOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    card: CardSheetContext?,
    pop: () -> Unit,
    widthPx: MutableState<Float>,
) {
    // Commits only past a third of the width: with a 900 px panel, a drag beyond 297 px leaves,
    // anything less springs back.
    if (offsetX.value > widthPx.value * 0.33f) {
        // animateTo suspends until the panel reaches the full width, so leave or pop runs only
        // after the fling ends.
        offsetX.animateTo(widthPx.value, tween(200))
        val leave = card?.onLeave
        if (leave != null) {
            leave()
        } else {
            pop()
        }
    } else {
        offsetX.animateTo(0f, tween(220))
    }
}
