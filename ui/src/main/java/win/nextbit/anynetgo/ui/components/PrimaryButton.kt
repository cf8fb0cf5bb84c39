/*
 * Draws a full-width, 50dp Material3 button coloured from the brand theme read through
 * LocalBrandTheme, and swaps its label for a small spinner while loading. A remembered focus flag
 * drives a white border drawn with the same 16dp corner shape as the button itself.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * 主按钮组件。
 * - 统一外观：primary 品牌色、圆角 16、高度 50、onPrimary 色 17sp 半粗文字
 * - TV 聚焦：3dp 白色描边
 * - 支持 loading：内部替换为转圈 20dp，点击被禁用
 */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    // Set from hasFocus, so it is true while the button or any child holds focus; it only switches
    // the border between 3dp white and 0dp transparent.
    var focused by remember { mutableStateOf(false) }
    // Clicks are disabled when loading is true even if enabled is true; the disabled colours use
    // primary at 40% alpha and onPrimary at 80%.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .onFocusChanged { focused = it.hasFocus }
            .border(
                width = if (focused) 3.dp else 0.dp,
                color = if (focused) Color.White else Color.Transparent,
                shape = RoundedCornerShape(16.dp),
            ),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = theme.primary,
            contentColor = theme.onPrimary,
            disabledContainerColor = theme.primary.copy(alpha = 0.4f),
            disabledContentColor = theme.onPrimary.copy(alpha = 0.8f),
        ),
    ) {
        // The spinner is given onPrimary at full alpha explicitly, so it does not take the faded
        // disabled content colour the button applies while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = theme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
