package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

// Text colours on the TV's black, starry backdrop: the same values as the TV login screen's.
internal val SWhite = Color.White
internal val SSecondary = Color.White.copy(alpha = 0.62f)

// Card fills: 7% white at rest, 15% when focused, as on the TV login screen.
private val SCard = Color.White.copy(alpha = 0.07f)
private val SCardFocused = Color.White.copy(alpha = 0.15f)

/** A full-width D-pad card: focus lifts it slightly and draws a ring; OK/tap calls [onClick]. */
@Composable
internal fun FocusCard(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val brand = LocalBrandTheme.current
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged precedes clickable so it sees the focus target clickable adds.
    Box(
        modifier.fillMaxWidth()
            .scale(if (focused) 1.02f else 1f)
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused) SCardFocused else SCard)
            .border(if (focused) 2.dp else 0.dp, if (focused) brand.primary else Color.Transparent, RoundedCornerShape(14.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/**
 * A small focusable action pill: icon and [label] (already translated); [compact] tightens it,
 * [danger] colours it red, [disabled] dims it and ignores presses.
 */
@Composable
internal fun SPill(
    label: String,
    icon: String,
    compact: Boolean = false,
    danger: Boolean = false,
    disabled: Boolean = false,
    onClick: () -> Unit,
) {
    val brand = LocalBrandTheme.current
    var focused by remember { mutableStateOf(false) }
    val fg = if (danger) brand.danger else SWhite
    Row(
        Modifier.alpha(if (disabled) 0.4f else 1f)
            .scale(if (focused) 1.06f else 1f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) SCardFocused else SCard)
            .border(if (focused) 2.dp else 0.dp, if (focused) brand.primary else Color.Transparent, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = !disabled, onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 18.dp, vertical = if (compact) 9.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SolarIcon(icon, size = if (compact) 16.dp else 18.dp, tint = fg)
        Text(label, color = fg, fontSize = if (compact) 13.sp else 15.sp, maxLines = 1)
    }
}

/** Solar icon key of a custom rule kind. */
internal fun kindIcon(kind: SingBoxConfigParser.CustomRule.Kind): String = when (kind) {
    SingBoxConfigParser.CustomRule.Kind.GEO -> "solar.map-point"
    SingBoxConfigParser.CustomRule.Kind.DOMAIN -> "solar.global"
    SingBoxConfigParser.CustomRule.Kind.DOMAIN_SUFFIX -> "solar.link"
    SingBoxConfigParser.CustomRule.Kind.DOMAIN_KEYWORD -> "solar.magnifer"
    SingBoxConfigParser.CustomRule.Kind.IP_CIDR -> "solar.server-line"
}
