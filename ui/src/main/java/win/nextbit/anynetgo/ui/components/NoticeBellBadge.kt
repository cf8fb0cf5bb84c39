/*
 * Draws a small circular bell badge that, while active, swings on a timer and sends out ripple
 * rings from a red dot. A coroutine keyed on active plays a fixed keyframe swing on the shared
 * angle, then waits, and repeats. Before each swing it bumps the burst counter, and each
 * RippleRing keys its own effect on that counter, so every swing starts a fresh pair of ripples.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

// 通知铃铛徽标: 外圈描边默认取主题背景色.
// [active] 时周期性摆动 + 脉冲.
@Composable
fun NoticeBellBadge(
    active: Boolean,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    ringColor: Color? = null,
    burstIntervalMs: Long = 5000L,
) {
    val theme = LocalBrandTheme.current
    val bellTint = tint ?: theme.primary
    val ring = ringColor ?: theme.background
    // Starts at 0, which RippleRing treats as no burst yet, so no ripple shows before the first
    // swing.
    var burst by remember { mutableStateOf(0) }
    val angle = remember { Animatable(0f) }

    // Keyed on active: turning it off cancels the loop and sets the bell upright, and turning it on
    // restarts it from the 600 ms lead-in.
    LaunchedEffect(active) {
        if (!active) { angle.snapTo(0f); return@LaunchedEffect }
        delay(600)
        // Runs until the effect is cancelled, by active changing or by the badge leaving
        // composition.
        while (true) {
            burst++
            // 摆动关键帧: 角度(度) 与时长(ms)
            for ((target, duration) in listOf(
                20f to 100, -17f to 130, 13f to 120, -9f to 110, 4f to 100, 0f to 100
            )) {
                // Each animateTo suspends until it finishes, so the keyframes play one after
                // another: 100+130+120+110+100+100 = 660 ms per swing.
                angle.animateTo(target, tween(duration, easing = EaseInOut))
            }
            // The wait starts after the swing, so with the default interval a new burst begins
            // about every 5660 ms.
            delay(burstIntervalMs)
        }
    }

    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .size(17.dp)
                .clip(CircleShape)
                .background(bellTint)
                .border(1.5.dp, ring, CircleShape)
                .graphicsLayer {
                    rotationZ = angle.value
                    // The pivot sits at the top centre, so the badge swings like a hanging bell
                    // rather than spinning about its middle.
                    transformOrigin = TransformOrigin(0.5f, 0f)
                },
            contentAlignment = Alignment.Center,
        ) {
            SolarIcon("solar.bell", size = 10.dp, tint = Color.White)
        }
        if (active) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(2.5.dp, (-2.5).dp),
                contentAlignment = Alignment.Center,
            ) {
                RippleRing(burst, 0L, theme.danger)
                // Same trigger, 280 ms later, so the two rings spread out one after the other.
                RippleRing(burst, 280L, theme.danger)
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(theme.danger)
                        .border(1.dp, ring, CircleShape)
                )
            }
        }
    }
}

@Composable
private fun RippleRing(trigger: Int, delayMs: Long, color: Color) {
    val scale = remember { Animatable(1f) }
    // Alpha starts at 0, so the ring stays invisible until its first trigger.
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        delay(delayMs)
        // Resets both values for each burst; a new trigger cancels a ripple that is still running
        // and starts over.
        scale.snapTo(1f)
        alpha.snapTo(0.75f)
        coroutineScope {
            // 7 dp scaled by 3.4 grows the ring to about 23.8 dp.
            launch { scale.animateTo(3.4f, tween(1100, easing = EaseOut)) }
            launch { alpha.animateTo(0f, tween(1100, easing = EaseOut)) }
        }
    }
    Box(
        modifier = Modifier
            .size(7.dp)
            .graphicsLayer {
                // The layer comes before the border, so the scale and fade apply to the drawn
                // ring.
                scaleX = scale.value
                scaleY = scale.value
                this.alpha = alpha.value
            }
            .border(1.4.dp, color, CircleShape)
    )
}
