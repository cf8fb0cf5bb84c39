package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * A bottom "card" overlay container that renders its content only inside a bounded layer.
 *
 * SheetCard is a Compose layer confined to the bounds of the container it's placed in. The
 * scrim dims that area only, and the card slides up from the bottom with an ease-out curve
 * ([FastOutSlowInEasing]).
 *
 * Stacking: [depth] (0 = top-level, 1 = nested) controls visual layering—each level scales down
 * slightly and shifts upward, and a black overlay is drawn over the card content to simulate
 * depth shading.
 *
 * Closing is two-phase: setting [visible] = false triggers a fast slide-out and scrim fade
 * (220 ms, [FastOutLinearInEasing]), then [onExited] fires so the caller can remove the composable.
 * This keeps the sheet present during its exit animation.
 *
 * @param visible Drives open (300 ms, FastOutSlowIn) and dismiss (220 ms, FastOutLinearIn)
 *   animations. The first frame after composition is always invisible; [LaunchedEffect] flips to
 *   visible afterwards, producing the slide-in.
 * @param depth Nesting level (coerced to at most 2): each level applies 4% scale-down and
 *   10 dp upward offset, plus a black overlay at 10% opacity per level.
 * @param heightFraction Card height as a fraction of the container height.
 * @param scrimAlpha Maximum opacity of the scrim behind the card, animated together with the slide.
 * @param containerColor Card background; defaults to [LocalBrandTheme]`.current.background`.
 * @param onDismissRequest Invoked when the scrim is tapped. Null = scrim not clickable.
 */
@Composable
fun SheetCard(
    onDismissRequest: (() -> Unit)?,
    modifier: Modifier = Modifier,
    heightFraction: Float = 0.94f,
    cornerRadius: Dp = 24.dp,
    scrimAlpha: Float = 0.32f,
    containerColor: Color? = null,
    depth: Int = 0,
    visible: Boolean = true,
    onExited: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val theme = LocalBrandTheme.current
    // The first frame after composition must be invisible so the slide-in plays. Drive visibility
    // from a local latch that flips true once composed, and require both that and the caller's
    // [visible] to be true.
    var appeared by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once per entry into composition. Later changes to visible animate
    // directly without passing through the latch again.
    LaunchedEffect(Unit) { appeared = true }
    val shown = visible && appeared
    // The same progress drives scrim alpha and slide offset so they stay synchronized.
    // Open 300ms (FastOutSlowIn); close 220ms (FastOutLinearIn), after which onExited fires.
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (shown) 300 else 220,
            easing = if (shown) FastOutSlowInEasing else FastOutLinearInEasing,
        ),
        label = "sheet-card",
        finishedListener = { v -> if (v == 0f && !visible && onExited != null) onExited() },
    )
    // BoxWithConstraints supplies the available height used for the slide distance.
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // The slide distance equals the card's own height, so at progress 0 the card sits just
        // below the container's bottom edge. For example, a 800 dp container at 0.94 gives a 752
        // dp slide.
        val slidePx = with(density) { (maxHeight * heightFraction).toPx() }

        // Only the upper bound is clamped, so depth 0 and below take the unstacked path through
        // the level > 0 checks.
        val level = depth.coerceAtMost(2)
        // At level 2 the card is scaled to 0.92, lifted 20 dp, and dimmed with a 0.20 black
        // overlay.
        val scale = 1f - 0.04f * level
        val lift = (-10 * level).dp

        // scrim
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha * progress))
                .then(
                    if (onDismissRequest != null)
                        Modifier.noRippleClickable(onDismissRequest)
                    else Modifier,
                ),
        )

        // The offset lambda reads progress during layout, so the slide moves the card without
        // re-measuring its height.
        val slideBase = Modifier
            .align(Alignment.BottomCenter)
            .imePadding()
            .fillMaxWidth()
            .fillMaxHeight(heightFraction)
            .offset { IntOffset(0, ((1f - progress) * slidePx).roundToInt()) }

        // Stacked levels: lift and shrink, with the scale origin anchored at the top centre.
        val stacked = if (level > 0) {
            // The lift is applied before scaling. With the origin at the top centre, the top edge
            // stays at the lifted position and the bottom and sides shrink inward.
            Modifier
                .offset(y = lift)
                .graphicsLayer {
                    scaleX = scale; scaleY = scale
                    transformOrigin = TransformOrigin(0.5f, 0f)
                }
        } else Modifier

        Box(
            slideBase
                .then(stacked)
                .clip(RoundedCornerShape(cornerRadius, cornerRadius, 0.dp, 0.dp))
                .background(containerColor ?: theme.background)
                .noRippleClickable { /* Absorb events here: prevent propagating clicks from content to scrim for dismissal */ },
        ) {
            // The dimming Box comes after the content so it draws on top. It has no click handler,
            // so taps still reach the content beneath it.
            Column(Modifier.fillMaxSize()) { content() }
            // Stacked sheets become more distinct through a dimming mask; level 0 is fully bright.
            if (level > 0) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.10f * level)))
        }
    }
}

/** Clickable without ripple indication. */
@Composable
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // The source is remembered so one instance persists for this call site across recompositions.
    val interaction = remember { MutableInteractionSource() }
    return clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

/** Renders [content] as is. */
@Composable
fun BoxScope.SheetCardFill(content: @Composable () -> Unit) = content()
