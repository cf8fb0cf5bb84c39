/*
 * Draws a power button whose look follows a tunnel status: a matte gradient body that grows on
 * hover, two blurred glow layers, staggered pulse rings while On, and a one-shot burst ring each
 * time the status enters On. One frame clock from rememberFrameTimeSeconds drives the repeating
 * motion, and frame.value is read only inside graphicsLayer blocks or a lambda handed to
 * GlowLayer. A transparent overlay Box takes hover and clicks and shares its interaction source
 * with the hover scale. Entering On is found by comparing against the remembered previous status,
 * which plays a success haptic and bumps the counter that restarts the burst.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.ui.anim.Squircle
import win.nextbit.anynetgo.ui.anim.connectAnimFpsDefault
import win.nextbit.anynetgo.ui.anim.iosSpring
import win.nextbit.anynetgo.ui.anim.rememberFrameTimeSeconds
import win.nextbit.anynetgo.ui.anim.rememberHaptics
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import kotlin.math.sin

/**
 * Size of the core button; the outer Box adds 90.dp so rings and glows have room to spread.
 */
private val SIZE = 128.dp

@Composable
fun ConnectButton(
    status: TunnelStatus,
    isStarting: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    val theme = LocalBrandTheme.current
    val haptics = rememberHaptics()
    val isOn = status == TunnelStatus.On
    // isStarting counts as connecting even before status reports Connecting, so the breathing and
    // pulsing icon start at once.
    val isConnecting = isStarting || status == TunnelStatus.Connecting
    val isDisconnecting = status == TunnelStatus.Disconnecting
    val active = isOn || isConnecting

    val square = isOn || isConnecting
    // Every frame-driven branch below is gated by isOn, active, isConnecting or isDisconnecting,
    // so the clock is enabled in exactly the states that read it.
    val frame = rememberFrameTimeSeconds(enabled = active || isDisconnecting, maxFps = connectAnimFpsDefault)
    // Taps are ignored while starting or disconnecting.
    val clickable = enabled && !isStarting && !isDisconnecting

    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The button grows to 1.06x on hover only when it can be clicked.
    val hoverScale by animateFloatAsState(
        if (hovered && clickable) 1.06f else 1f, iosSpring(0.6f, 0.7f), label = "hover",
    )
    val nExp by animateFloatAsState(
        if (square) 3.2f else 2.0f, iosSpring(0.5f, 0.6f), label = "nExp",
    )
    // A new Squircle is built for each value nExp passes through while it springs between 2.0 and
    // 3.2, so the shape changes along with it.
    val shape: Shape = remember(nExp) { Squircle(nExp) }

    val primary = theme.primary
    // Three stops: 10% toward white at the top, the base colour, then 12% toward black at the
    // bottom, rebuilt only when primary changes.
    val matte = remember(primary) {
        Brush.verticalGradient(
            listOf(lerp(primary, Color.White, 0.10f), primary, lerp(primary, Color.Black, 0.12f)),
        )
    }

    // Counts transitions into On; each one replays the burst ring.
    var burst by remember { mutableStateOf(0) }
    // Seeded from the current status so a button first shown while already On fires no haptic or
    // burst.
    var wasOn by remember { mutableStateOf(status == TunnelStatus.On) }
    LaunchedEffect(status) {
        val on = status == TunnelStatus.On
        if (on && !wasOn) {
            haptics.success()
            burst += 1
        }
        wasOn = on
    }

    Box(
        modifier = Modifier
            .size(SIZE + 90.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.35f },
        contentAlignment = Alignment.Center,
    ) {
        if (isOn) {
            // Staggered expanding pulse rings while connected.
            repeat(4) { i ->
                Box(
                    Modifier
                        .size(SIZE)
                        .graphicsLayer {
                            // p = (t * 0.28 + i/4) mod 1, so each ring loops every 1/0.28 ≈ 3.57 s
                            // and the four are a quarter cycle apart; at t = 0, ring 2 has p =
                            // 0.5, giving scale 1.75 and alpha 0.08.
                            val p = ((frame.value * 0.28 + i / 4.0) % 1.0).toFloat()
                            scaleX = 1f + p * 1.5f
                            scaleY = scaleX
                            alpha = (1f - p) * 0.16f
                        }
                        .blur(3.dp, BlurredEdgeTreatment.Unbounded)
                        .border(22.dp, primary, shape),
                )
            }
        }

        // key(burst) drops and recreates BurstRing on each increment, so its Animatables restart
        // at scale 1 and alpha 0.55; at 0 nothing is drawn.
        key(burst) { if (burst > 0) BurstRing(shape, primary) }

        // The glow layers pulse only while active.
        GlowLayer(
            size = SIZE + 70.dp, blur = 26.dp,
            color = primary.copy(alpha = if (active) 0.12f else 0.11f),
            shape = shape, active = active, frame = { frame.value },
        )
        GlowLayer(
            size = SIZE + 34.dp, blur = 12.dp,
            color = primary.copy(alpha = if (active) 0.16f else 0.15f),
            shape = shape, active = active, frame = { frame.value },
        )

        Box(
            modifier = Modifier
                .size(SIZE)
                .graphicsLayer {
                    // When connecting, breath swings between 0.96 and 1.00 with a period of 2π/3 ≈
                    // 2.09 s, and is multiplied by the hover scale.
                    val breath = if (isConnecting)
                        0.98f + 0.02f * sin(frame.value * 3.0).toFloat() else 1f
                    val b = breath * hoverScale
                    scaleX = b; scaleY = b
                }
                .clip(shape)
                .background(matte),
            contentAlignment = Alignment.Center,
        ) {
            // While On, the power icon is swapped for a white outlined square.
            if (isOn) {
                Box(Modifier.size(38.dp).border(4.dp, Color.White, RoundedCornerShape(8.dp)))
            } else {
                PowerIcon(
                    Modifier
                        .size(56.dp)
                        .graphicsLayer {
                            if (isConnecting || isDisconnecting) {
                                // |sin| keeps b in 0..1 with a period of π/2.2 ≈ 1.43 s, so alpha
                                // runs 0.5..1 and scale runs 0.9..1.02.
                                val b = kotlin.math.abs(sin(frame.value * 2.2)).toFloat()
                                alpha = 0.5f + 0.5f * b
                                val s = 0.9f + 0.12f * b
                                scaleX = s; scaleY = s
                            }
                        },
                )
            }
        }

        // Declared last so it sits on top and receives input; it matches SIZE, so the glow and
        // ring area outside the core does not react.
        Box(
            Modifier
                .size(SIZE)
                .pointerHoverIcon(
                    if (clickable) PointerIcon.Hand else PointerIcon.Default,
                )
                .hoverable(interaction, enabled = clickable)
                .clickable(enabled = clickable) { haptics.tap(); onClick() },
        )
    }
}

@Composable
private fun PowerIcon(modifier: Modifier) {
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The radius is 30% and the stroke 12% of the smaller side; the arc runs from -52° to
        // 232°, leaving a 76° gap centred on the top (-90°), and the line passes through that gap
        // from 1.45r above the centre to just below it.
        val r = size.minDimension * 0.3f
        val w = size.minDimension * 0.12f
        drawArc(
            color = Color.White,
            startAngle = -52f,
            sweepAngle = 284f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = androidx.compose.ui.geometry.Size(r * 2, r * 2),
            style = Stroke(width = w, cap = StrokeCap.Round),
        )
        drawLine(
            color = Color.White,
            start = Offset(cx, cy - r * 1.45f),
            end = Offset(cx, cy + r * 0.05f),
            strokeWidth = w,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun GlowLayer(
    size: Dp, blur: Dp, color: Color, shape: Shape,
    active: Boolean, frame: () -> Double,
) {
    Box(
        Modifier
            .size(size)
            .graphicsLayer {
                // Scale swings by ±5% with a period of 2π/1.2 ≈ 5.24 s.
                val s = if (active) 1f + 0.05f * sin(frame() * 1.2).toFloat() else 1f
                scaleX = s; scaleY = s
            }
            .blur(blur, BlurredEdgeTreatment.Unbounded)
            .background(color, shape),
    )
}

@Composable
private fun BurstRing(shape: Shape, color: Color) {
    val scale = remember { Animatable(1f) }
    val fade = remember { Animatable(0.55f) }
    // Scale runs in a child coroutine so both 650 ms animations run together; the ring grows to
    // 2.6x while its alpha falls from 0.55 to 0, and it stays composed, invisible, until the next
    // key change.
    LaunchedEffect(Unit) {
        launch { scale.animateTo(2.6f, tween(650, easing = EaseOut)) }
        fade.animateTo(0f, tween(650, easing = EaseOut))
    }
    Box(
        Modifier
            .size(SIZE)
            .graphicsLayer {
                scaleX = scale.value; scaleY = scale.value
                alpha = fade.value
            }
            .blur(2.dp, BlurredEdgeTreatment.Unbounded)
            .border(16.dp, color, shape),
    )
}
