/*
 * Shows a warning pill pinned under the status bar at the top center of the enclosing Box, with a
 * red triangle icon and the text. The pill fades and slides in while a message is present. When
 * the message turns null it fades and slides out. The composable remembers the last non-null text
 * so the pill keeps its content while it animates away. TV mode enlarges the padding, icon and
 * font.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.materials.HazeMaterials
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * Used both as the icon tint and, at 35% alpha, as the pill's outline, so the whole warning shares
 * one accent color.
 */
private val WARN_RED = Color(0xFFE5484D)

/** 置顶横幅:固定在状态栏下方居中,不随内容滚动;message 为 null 时淡出收起,收起过程中仍显示上一条文字。 */
@Composable
fun BoxScope.StickyNotice(
    message: String?,
    isTv: Boolean = false,
    // 传了即把底下内容透过胶囊模糊;null 时为近乎不透明的底色
    hazeState: HazeState? = null,
) {
    var last by remember { mutableStateOf("") }
    // Runs on every recomposition with a message, so during the exit animation (message null) the
    // Text still renders the previous text instead of going blank.
    if (message != null) last = message
    // The enter and exit slides move by a third of the pill's height, e.g. a 60 px pill starts or
    // ends 20 px above its resting place.
    AnimatedVisibility(
        visible = message != null,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .statusBarsPadding()
            .padding(top = 10.dp),
        enter = fadeIn() + slideInVertically { -it / 3 },
        exit = fadeOut() + slideOutVertically { -it / 3 },
    ) {
        val t = LocalBrandTheme.current
        val cardBg = t.surface
        val onCard = t.textPrimary
        val shape = RoundedCornerShape(50) // 全胶囊
        val blurMod =
            if (hazeState != null) Modifier.hazeEffect(hazeState, style = HazeMaterials.thin(cardBg)) else Modifier
        // Shadow comes before clip so the shadow isn't cut off, while clip precedes blur and
        // background so both stay inside the capsule.
        Row(
            modifier = Modifier
                .shadow(8.dp, shape, clip = false)
                .clip(shape)
                .then(blurMod)
                .background(cardBg.copy(alpha = if (hazeState != null) 0.45f else 0.96f))
                .border(1.dp, WARN_RED.copy(alpha = 0.35f), shape)
                .widthIn(max = 460.dp)
                .padding(
                    horizontal = if (isTv) 20.dp else 13.dp,
                    vertical = if (isTv) 12.dp else 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            SolarIcon("solar.danger-triangle", size = if (isTv) 20.dp else 15.dp, tint = WARN_RED)
            // Long messages wrap to at most two lines within the 460 dp cap, then end with an
            // ellipsis.
            Text(
                last,
                color = onCard,
                fontSize = if (isTv) 15.sp else 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
