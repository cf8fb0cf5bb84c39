/*
 * Renders a short label as a pill-shaped badge whose text and translucent background share one
 * brand tint. The accent flag chooses the primary colour instead of the secondary text colour.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * 小药丸徽标——用于短标识。
 *
 * 配色统一：
 *  - [accent] = false → [BrandTheme.textSecondary] 14% 透底（默认 / 中性标签）
 *  - [accent] = true  → [BrandTheme.primary] 14% 透底（强调）
 */
@Composable
fun NodeBadge(
    text: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) {
    val brand = LocalBrandTheme.current
    // Both the text colour and the 14% background come from this single value, so the two always
    // match.
    val tint = if (accent) brand.primary else brand.textSecondary
    // Padding is applied after clip and background, so the fill covers the padded area. The
    // caller's modifier is applied outside the pill.
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.14f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = tint,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
