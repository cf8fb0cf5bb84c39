/*
 * Draws a circular refresh button that switches between an idle icon, a spinner, a success check
 * and a failure icon. A click is accepted only while the displayed phase is Idle. It launches a
 * coroutine that runs onRefresh, pads the spin to at least MIN_SPIN_MS, shows the result, holds
 * it, then returns to Idle. The busy flag only changes what is displayed, turning Idle into
 * Loading. A failure also shakes the button sideways through an Animatable that graphicsLayer
 * reads.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.ui.anim.rememberHaptics
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** 旋转的最短时长——防"瞬完成 / 一闪而逝"。 */
private const val MIN_SPIN_MS = 500L

/** 成功后停留时长（够看清勾 + 轻震动）。 */
private const val HOLD_OK_MS = 1000L

/** 失败后停留时长（比成功长一点，给错误提示时间）。 */
private const val HOLD_FAIL_MS = 1400L

/**
 * "数据刷新"按钮。
 *
 * 状态机：
 * - [Idle]：图标静止（solar.restart-circle）；静止但 [busy]=true（外部并行加载中）时仍显示加载动画。
 * - [Loading]：显示环形进度，且被占用：迅速连点不会重复触发。
 * - [Success]：转为绿勾，轻震动，停 [HOLD_OK_MS] 后回静止。
 * - [Failure]：转为红色提示图标，错误震动 + 左右抖动，停 [HOLD_FAIL_MS] 后回静止。
 *
 * 旋转至少 [MIN_SPIN_MS]：真实请求极快时也会多转一会儿，避免视觉闪一下。
 *
 * [onRefresh] 为 suspend，返回是否成功（抛异常视为失败）；[busy] 用于在外部加载进行中
 * 主动显示转动。
 * [iconSize] 是图标直径；[background] 非空时给按钮套底色；[tint] 默认主色。
 */
@Composable
fun RefreshButton(
    onRefresh: suspend () -> Boolean,
    modifier: Modifier = Modifier,
    iconSize: Dp = 22.dp,
    boxSize: Dp = 36.dp,
    background: Color? = null,
    tint: Color? = null,
    busy: Boolean = false,
) {
    val theme = LocalBrandTheme.current
    val haptics = rememberHaptics()
    // Coroutines launched here belong to this composition, so they are cancelled when the button
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Only the click coroutine changes this state; what the user sees is derived from it together
    // with busy.
    var phase by remember { mutableStateOf(Phase.Idle) }
    // 失败抖动的横向偏移
    val shakeX = remember { Animatable(0f) }

    // 外部加载进行中：静止态也显示加载（点击时已置 Loading，这里只覆盖 Idle）。
    val shown = if (phase == Phase.Idle && busy) Phase.Loading else phase

    // 占用中禁用点击：Loading 时迅速连点不会二次触发（Success/Failure 的短停留也拦截）。
    // noRippleClickable：不画涟漪，可点区域按 CircleShape 裁剪。
    Box(
        modifier = modifier
            .size(boxSize)
            .clip(CircleShape)
            .run { if (background != null) background(background) else this }
            .graphicsLayer { translationX = shakeX.value }
            .noRippleClickable {
                // The check uses shown rather than phase, so clicks are also ignored while busy is
                // true and during the Success and Failure holds, because phase returns to Idle
                // only at the end of the coroutine.
                if (shown != Phase.Idle) return@noRippleClickable
                scope.launch {
                    phase = Phase.Loading
                    // A monotonic mark keeps the elapsed time unaffected by wall-clock changes.
                    val started = kotlin.time.TimeSource.Monotonic.markNow()
                    // suspend 调用，异常按失败处理。
                    val ok = runCatching { onRefresh() }.getOrDefault(false)
                    // 不足最短旋转时长补足——快也要转一会儿。
                    val elapsed = started.elapsedNow().inWholeMilliseconds
                    // For example, a refresh that returns in 120 ms waits another 380 ms, so the
                    // spinner shows for 500 ms; one that takes 700 ms adds no wait.
                    if (elapsed < MIN_SPIN_MS) delay(MIN_SPIN_MS - elapsed)
                    if (ok) {
                        phase = Phase.Success
                        haptics.success()
                        // A successful cycle therefore keeps the button occupied for at least 1500
                        // ms.
                        delay(HOLD_OK_MS)
                    } else {
                        phase = Phase.Failure
                        haptics.error()
                        // 横向抖动提示：幅度逐渐衰减的左右摆动，强化"出错了"的直觉。
                        shakeX.snapTo(0f)
                        // Five 70 ms tweens, about 350 ms in total, swing the button to -4, +4, -3
                        // and +2 pixels, then settle it at 0.
                        for (d in listOf(-4f, 4f, -3f, 2f, 0f)) shakeX.animateTo(d, tween(70))
                        // The hold starts after the shake, so a failed cycle lasts at least 500 +
                        // 350 + 1400 ms.
                        delay(HOLD_FAIL_MS)
                    }
                    // Both branches end here, which re-enables clicks.
                    phase = Phase.Idle
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The target is shown rather than phase, so switching busy on or off also animates between
        // the idle icon and the spinner.
        AnimatedContent(
            targetState = shown,
            transitionSpec = {
                (scaleIn(tween(200), initialScale = 0.5f) + fadeIn(tween(150)))
                    .togetherWith(scaleOut(tween(150), targetScale = 0.6f) + fadeOut(tween(120)))
            },
            label = "refresh-phase",
        ) { p ->
            when (p) {
                Phase.Idle -> SolarIcon(
                    name = "solar.restart-circle",
                    size = iconSize,
                    tint = tint ?: theme.primary,
                )
                // The spinner is 4 dp smaller than the icon, for example 18 dp at the default 22
                // dp.
                Phase.Loading -> CircularProgressIndicator(
                    modifier = Modifier.size(iconSize - 4.dp),
                    color = tint ?: theme.primary,
                    strokeWidth = 2.dp,
                )
                // Success and Failure always use theme colours and ignore tint.
                Phase.Success -> SolarIcon(
                    name = "solar.check-circle",
                    size = iconSize,
                    tint = theme.success,
                )
                Phase.Failure -> SolarIcon(
                    name = "solar.info-circle",
                    size = iconSize,
                    tint = theme.danger,
                )
            }
        }
    }

    // 首次进入组合时把状态复位为静止。
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the button enters composition, not on
        // recomposition.
        phase = Phase.Idle
    }
}
