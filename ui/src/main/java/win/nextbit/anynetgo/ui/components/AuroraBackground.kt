package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import win.nextbit.anynetgo.ui.anim.ambientDriftDefault
import win.nextbit.anynetgo.ui.anim.auroraCacheDefault
import win.nextbit.anynetgo.ui.anim.rememberFrameTimeSeconds
import win.nextbit.anynetgo.ui.theme.LocalAuroraColors
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * x and y are centre fractions of width and height, ax and ay are drift amplitudes, sx and sy are
 * angular speeds in rad/s, and size is the diameter as a fraction of width.
 */
private data class Blob(
    val x: Float, val y: Float,
    val ax: Float, val ay: Float,
    val sx: Double, val sy: Double,
    val phase: Double, val size: Float,
)

private val BLOBS = listOf(
    Blob(0.22f, 0.24f, 0.12f, 0.09f, 0.42, 0.31, 0.0, 0.95f),
    Blob(0.80f, 0.20f, 0.10f, 0.12f, 0.36, 0.47, 1.7, 0.72f),
    Blob(0.76f, 0.80f, 0.13f, 0.10f, 0.29, 0.39, 3.1, 1.00f),
    Blob(0.26f, 0.84f, 0.11f, 0.13f, 0.45, 0.27, 4.6, 0.82f),
)

// Blob colours: read from the active theme's [LocalAuroraColors].
// [DEFAULT_PALETTE] is only a fallback for a theme that leaves the field empty.
private val DEFAULT_PALETTE = listOf(Color(0xFF8E3DCE), Color(0xFF4F5BD5))

// Radius of the blur blended over the solid base.
private val BLUR_RADIUS = 120.dp

// Cached path rasterises the blobs at 1/PRERENDER_DIVISOR resolution in each
// dimension with a matching blur, so the blur touches ~1/64 of the pixels.
private const val PRERENDER_DIVISOR = 8
private const val BLUR_SIGMA_SCALE = 0.57735f   // 1 / sqrt(3)
private const val BLUR_SIGMA_OFFSET = 0.5f

/**
 * The animated ambient aurora backdrop: a solid base with slow drifting colour
 * blobs blurred over it. [animated] drives a free-running clock.
 */
@Composable
fun AuroraBackground(
    modifier: Modifier = Modifier,
    animated: Boolean = ambientDriftDefault,
) {
    val palette = LocalAuroraColors.current.ifEmpty { DEFAULT_PALETTE }
    val dark = LocalBrandTheme.current.background.luminance() < 0.5f
    // Static backdrop: render the aurora once into a GPU layer and blit it,
    // instead of re-rastering sin/cos-positioned blur blobs on every pass.
    if (!animated && auroraCacheDefault) { CachedAurora(modifier, palette, dark); return }
    val t = rememberFrameTimeSeconds(animated)
    Box(modifier = modifier.fillMaxSize()) {
        AuroraBase(dark)
        // Blend the blurred blobs over the solid base.
        Canvas(modifier = Modifier.fillMaxSize().blur(BLUR_RADIUS)) {
            drawBlobs(palette, dark, t.value.toDouble())
        }
    }
}

/** The solid base fill, shared by the live and cached backdrop paths. */
@Composable
private fun AuroraBase(dark: Boolean) {
    Canvas(modifier = Modifier.fillMaxSize()) { drawRect(if (dark) Color.Black else Color.White) }
}

/**
 * Cached path for [auroraCacheDefault]: draws the blob mesh once at clock value 0
 * into a low-resolution, blurred GPU layer and only blits it on later frames. The
 * cache is keyed on size/palette/theme/density so a size or palette change
 * re-renders.
 */
@Composable
private fun CachedAurora(modifier: Modifier, palette: List<Color>, dark: Boolean) {
    val graphicsContext = LocalGraphicsContext.current
    val density = LocalDensity.current
    var sizePx by remember { mutableStateOf(IntSize.Zero) }
    // Density is part of the key because the baked blur radius in px depends on it.
    val key = AuroraKey(sizePx, palette, dark, density.density)
    // Seed with any process-wide cached bitmap so a just-recreated composition
    // blits immediately instead of flashing an empty frame before LaunchedEffect.
    var cached by remember { mutableStateOf(AuroraCacheStore.get(key)) }
    LaunchedEffect(key) {
        if (sizePx.width <= 0 || sizePx.height <= 0) return@LaunchedEffect
        // Another composition may have filled the store for this key since this one was seeded, so
        // the bitmap is reused instead of rendered again.
        AuroraCacheStore.get(key)?.let { cached = it; return@LaunchedEffect }
        // A 1080x2400 view prerenders at 135x300. The floor of 1 keeps views under 8px from
        // producing an empty layer.
        val w = (sizePx.width / PRERENDER_DIVISOR).coerceAtLeast(1)
        val h = (sizePx.height / PRERENDER_DIVISOR).coerceAtLeast(1)
        val layer = graphicsContext.createGraphicsLayer()
        try {
            // Bake the blur into the cached layer.
            layer.renderEffect =
                BlurEffect(prerenderRadiusPx(density), prerenderRadiusPx(density), TileMode.Clamp)
            // Clock value 0 freezes every blob at its start point. Blob 0 lands at (0.22 + 0.12 *
            // sin 0, 0.24 + 0.09 * cos 0) = (0.22, 0.33) of the layer.
            layer.record(density, LayoutDirection.Ltr, IntSize(w, h)) { drawBlobs(palette, dark, 0.0) }
            val bmp = layer.toImageBitmap()
            AuroraCacheStore.put(key, bmp)
            cached = bmp
        } finally {
            // The layer is released even if recording or the bitmap copy throws. Only the bitmap
            // is kept.
            graphicsContext.releaseGraphicsLayer(layer)
        }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { sizePx = it },
    ) {
        // The solid base paints immediately; the blob layer blits in once the
        // one-time prerender lands.
        AuroraBase(dark)
        cached?.let { bmp ->
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The low-resolution bitmap is stretched back to full size. Low filtering is
                // enough because the image is already blurred.
                drawImage(
                    image = bmp,
                    dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                    filterQuality = FilterQuality.Low,
                )
            }
        }
    }
}

/**
 * Blur radius (px) for the 1/[PRERENDER_DIVISOR] cached layer: the full blur
 * radius scaled down by the divisor, less a fixed correction.
 */
private fun prerenderRadiusPx(density: Density): Float =
    with(density) {
        val full = BLUR_RADIUS.toPx()
        // Example: at density 2 the full radius is 240px, so the layer blur is 240 / 8 minus the
        // correction, about 29.24px.
        full / PRERENDER_DIVISOR - BLUR_SIGMA_OFFSET / BLUR_SIGMA_SCALE * (1 - 1f / PRERENDER_DIVISOR)
    }

/** Rasterise the four drifting colour blobs at clock value [t] (seconds). */
private fun DrawScope.drawBlobs(palette: List<Color>, dark: Boolean, t: Double) {
    val w = size.width
    val h = size.height
    val alpha = if (dark) 0.30f else 0.15f
    // Dark: additive weighting for punchier colour.
    val blendMode = if (dark) BlendMode.Plus else BlendMode.SrcOver
    BLOBS.forEachIndexed { i, b ->
        val fx = b.x + b.ax * sin(t * b.sx + b.phase).toFloat()
        val fy = b.y + b.ay * cos(t * b.sy + b.phase).toFloat()
        // The pulse stays between 0.94 and 1.06 of the base size and repeats every 4π seconds
        // (about 12.6s).
        val pulse = 1f + 0.06f * sin(t * 0.5 + b.phase).toFloat()
        // AuroraBackground replaces an empty palette with DEFAULT_PALETTE, so the modulo never
        // divides by zero. Two colours alternate across the four blobs.
        val blob = palette[i % palette.size].copy(alpha = alpha)
        // Both the radius and the size factor follow width only. A size of 1.0 gives a diameter
        // equal to the view width.
        drawCircle(
            color = blob,
            radius = w * b.size * pulse / 2f,
            center = Offset(w * fx, h * fy),
            blendMode = blendMode,
        )
    }
}
