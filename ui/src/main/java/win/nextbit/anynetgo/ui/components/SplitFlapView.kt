package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 스플릿-플랩(분할 비행판) 전환 컴포넌트.
 *
 * [value]가 바뀌면 기존 값의 윗면이 앞으로 접히며 넘어가고, 새 값의 아랫면이
 * 펼쳐지며 올라오는 플립 동작이다. 고정 폭/높이를 받아 그 안에서 값을 그린다.
 *
 * content 슬롯은 [T] 값을 받아 실제 글리프(예: `Text(it.toString(), style = ...)`)를 그려
 * 넣는데 쓰인다.
 */
@Composable
fun <T> SplitFlapView(
    value: T,
    width: Dp,
    height: Dp,
    content: @Composable (T) -> Unit,
) {
    // The flap behaves like a classic hinged split-flap:
    //  - the TOP half shows the new value as soon as a flip starts
    //  - the old TOP leaf falls forward, then a new BOTTOM leaf settles up
    //
    // Phases:
    //  0 = idle (top=current, bottom=current)
    //  1 = top half flipping down (rotationX 0 -> -90), new value revealed beneath
    //  2 = bottom half settling up  (rotationX 90 -> 0), showing new value
    var topStatic  by remember { mutableStateOf(value) }
    var bottomStatic by remember { mutableStateOf(value) }
    var leaf by remember { mutableStateOf(value) }      // value being animated
    var phase by remember { mutableStateOf(0) }
    var prev by remember { mutableStateOf(value) }

    val topAngle = remember { Animatable(0f) }           // 0 -> -90
    val bottomAngle = remember { Animatable(90f) }        // 90 -> 0

    LaunchedEffect(value) {
        // Skips the first composition, where prev already equals value, and any relaunch that
        // lands on the value already shown.
        if (value == prev) return@LaunchedEffect

        // Phase 1: top half falls forward (to the front page, -90deg),
        // revealing the new value underneath.
        leaf = prev
        // prev moves to the target before any suspension, so a newer value that cancels this run
        // flips from this target.
        prev = value
        // The top half shows the new value before the old leaf starts falling, so it is uncovered
        // as the leaf turns away.
        topStatic = value            // new value revealed beneath the falling leaf
        // The previous flip left topAngle at -90, so it must be reset to face forward.
        topAngle.snapTo(0f)
        phase = 1
        topAngle.animateTo(-90f, tween(140, easing = EaseIn))

        // Phase 2: bottom half settles up (from the back page, 90deg) to the new value.
        leaf = value                 // new value on the settling half
        // At 90 the leaf is edge-on and invisible, so it starts hidden and swings into view.
        bottomAngle.snapTo(90f)
        phase = 2
        bottomAngle.animateTo(0f, tween(160, easing = EaseOut))

        // bottomStatic stays old until the new leaf has settled over it, so the old bottom stays
        // visible during phase 1.
        bottomStatic = value
        phase = 0
    }

    // Children draw in order: static halves, then the moving leaf, then the hinge line on top.
    Box(Modifier.size(width, height), contentAlignment = Alignment.TopStart) {
        // TOP half — static value (new value as soon as a flip starts)
        TopHalf(width, height) { content(topStatic) }

        // BOTTOM half — static value (old value until the flip finishes)
        BottomHalf(width, height) { content(bottomStatic) }

        // Phase 1: the flipping TOP leaf (old value, falls away)
        if (phase == 1) {
            Box(
                Modifier
                    .size(width, height)
                    .graphicsLayer {
                        rotationX = topAngle.value
                        // Each half is a full-size box clipped to half, so the centre pivot sits
                        // on the seam.
                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                        // Scaling by density keeps the perspective depth the same across screen
                        // densities.
                        cameraDistance = 8f * density
                    },
            ) { TopHalf(width, height) { content(leaf) } }
        }

        // Phase 2: the settling BOTTOM leaf (new value, swings up into place)
        if (phase == 2) {
            Box(
                Modifier
                    .size(width, height)
                    .graphicsLayer {
                        rotationX = bottomAngle.value
                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                        cameraDistance = 8f * density
                    },
            ) { BottomHalf(width, height) { content(leaf) } }
        }

        // Fixed hinge line at the seam
        Box(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(1.dp)
                .background(Color.Black.copy(alpha = 0.18f)),
        )
    }
}

@Composable
private fun TopHalf(width: Dp, height: Dp, content: @Composable () -> Unit) {
    Box(
        Modifier
            .size(width, height)
            .drawWithContent {
                clipRect(0f, 0f, size.width, size.height / 2f) { this@drawWithContent.drawContent() }
            },
    ) { content() }
}

@Composable
private fun BottomHalf(width: Dp, height: Dp, content: @Composable () -> Unit) {
    Box(
        Modifier
            .size(width, height)
            .drawWithContent {
                clipRect(0f, size.height / 2f, size.width, size.height) { this@drawWithContent.drawContent() }
            },
    ) { content() }
}
