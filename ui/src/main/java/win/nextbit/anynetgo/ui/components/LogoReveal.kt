/*
 * Animates a logo intro: a stroke traces the wireframe contours over 1500ms, then after a 50ms
 * pause the raster logo fades and scales in while the stroke fades out. LogoReveal drives two
 * pieces of state, the trim progress and the finalShow flag, from one LaunchedEffect. The Canvas
 * reads trim on each frame and asks trimContours for the visible leading part of the contours from
 * buildWireframeLogoContours. trimContours measures each contour with PathMeasure and appends
 * whole or partial segments until the requested fraction of total length is covered.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import torsatix.ui.generated.resources.Res
import torsatix.ui.generated.resources.logo

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.painterResource

import win.nextbit.anynetgo.ui.util.rememberLogoPainter

/**
 * App logo reveal: traces the logo's wireframe contours with a stroke, then crossfades
 * (with a slight scale-up) to the raster logo.
 *
 * @param tint solid stroke color for the trace; when null a gradient brush is used.
 * @param logoBytes optional custom logo image to render instead of the bundled icon.
 */
@Composable
fun LogoReveal(
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
    tint: Color? = null,
    logoBytes: ByteArray? = null,
) {
    val density = LocalDensity.current
    val sizePx = with(density) { size.toPx() }

    // Runs from 0 to 1 and is the fraction of the combined contour length drawn; it is remembered
    // so the animation survives recomposition.
    val trim = remember { Animatable(0f) }
    var finalShow by remember { mutableStateOf(false) }
    // Both animations start only when finalShow flips to true; until then the image stays at alpha
    // 0 and scale 0.9, so it is invisible.
    val finalAlpha by animateFloatAsState(
        targetValue = if (finalShow) 1f else 0f,
        animationSpec = tween(500, easing = EaseOut),
    )
    val finalScale by animateFloatAsState(
        targetValue = if (finalShow) 1f else 0.9f,
        animationSpec = tween(500, easing = EaseOut),
    )

    // ~1500ms for full stroke trace, then crossfade to the square logo after a 50ms gap.
    LaunchedEffect(Unit) {
        trim.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 1500, easing = EaseInOut),
        )
        delay(50)
        finalShow = true
    }

    // The stroke is 2.2% of the side in pixels, with a floor of 1.2px; e.g. 96dp at density 2
    // gives 192px, and 192 × 0.022 ≈ 4.2px.
    val strokeWidth = (sizePx * 0.022f).coerceAtLeast(1.2f)
    // Keyed on sizePx because the gradient runs corner to corner in pixel coordinates.
    val strokeBrush = remember(tint, sizePx) {
        if (tint != null) SolidColor(tint)
        else Brush.linearGradient(
            colors = listOf(
                Color(0xFFB45FE1),
                Color(0xFF6E5BE8),
                Color(0xFF2E2DA5),
            ),
            start = Offset.Zero,
            end = Offset(sizePx, sizePx),
        )
    }

    val strokePaths = remember(sizePx) { buildWireframeLogoContours(sizePx) }

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(size)) {
            // Once the image is fully opaque the stroke would be drawn at alpha 0, so drawing it
            // is skipped.
            if (finalAlpha >= 1f) return@Canvas
            // Reading trim.value inside the draw block makes the Canvas redraw as the animation
            // advances.
            val visible = trimContours(strokePaths, trim.value)
            drawPath(
                path = visible,
                brush = strokeBrush,
                alpha = 1f - finalAlpha,
                style = Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }

        // Custom logo if available; otherwise the bundled default.
        val painter = rememberLogoPainter(logoBytes) ?: painterResource(Res.drawable.logo)
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .graphicsLayer {
                    // Alpha and scale are applied in the layer, so the fade and grow-in need no
                    // relayout.
                    alpha = finalAlpha
                    scaleX = finalScale
                    scaleY = finalScale
                }
                .clip(RoundedCornerShape(size * 0.22f)),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Concatenates contour [paths] and returns a path covering the first [progress] fraction (by length)
 * of the combined drawing, in order.
 */
private fun trimContours(paths: List<Path>, progress: Float): Path {
    val out = Path()
    // Zero or negative progress yields an empty path.
    if (progress <= 0f) return out
    val measure = PathMeasure()
    // Lengths are measured once up front; forceClosed is false so open contours are not lengthened
    // by a closing segment.
    val lengths = paths.map { p -> measure.setPath(p, false); measure.length }
    // At full progress the whole paths are appended directly, with no segment extraction.
    if (progress >= 1f) {
        paths.forEach { out.addPath(it) }
        return out
    }
    val total = lengths.sum()
    // Example: contours of 100 and 50 at progress 0.5 give a total of 150 and a target of 75. The
    // first contour gets segment 0..75, then acc becomes 100, which is at least 75, so the loop
    // stops.
    val target = total * progress
    var acc = 0f
    for (i in paths.indices) {
        if (acc >= target) break
        val pathLen = lengths[i]
        val remaining = target - acc
        val useLen = minOf(pathLen, remaining)
        measure.setPath(paths[i], false)
        // startWithMoveTo is true, so each contour starts a new subpath instead of joining the
        // previous contour's end.
        measure.getSegment(0f, useLen, out, true)
        // Adds the full length rather than useLen; this differs only on a partial contour, after
        // which the next check breaks the loop.
        acc += pathLen
    }
    return out
}
