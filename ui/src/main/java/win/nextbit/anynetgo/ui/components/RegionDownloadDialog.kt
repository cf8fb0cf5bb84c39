/*
 * Shows a modal dialog for a region code that has no rule set, with the region's flag and name and
 * three stacked actions that just call the caller's callbacks. When the dialog opens, a one-time
 * effect moves focus to the download action so D-pad users start there. DialogAction draws each
 * action. It picks a filled, outlined or subtle style and changes background, border and scale
 * while the action has focus.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * 当前地区无规则集时弹窗询问:下载并启动 / 直接启动 / 更换地区。
 */
@Composable
fun RegionDownloadDialog(
    code: String,
    onDownload: () -> Unit,
    onProceed: () -> Unit,
    onChange: () -> Unit,
    onDismiss: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    // Remembered so the same requester lives across recompositions. It only works once the
    // modifier on the download action has attached it.
    val downloadFocus = remember { FocusRequester() }

    // D-pad pre-focus: request focus on the download action when the dialog opens,
    // retrying up to 20 times (100 ms apart) until the request no longer throws.
    LaunchedEffect(Unit) {
        // If all 20 tries fail (about 2 seconds), the loop ends quietly and no action gets focus.
        repeat(20) {
            if (runCatching { downloadFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            delay(100)
        }
    }

    // A back press or a tap outside calls only onDismiss, never any of the three action callbacks.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(440.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(theme.surface)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = tr("当前地区无规则集"),
                color = theme.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CountryFlag(code = code, size = 26.dp)
                Text(
                    text = RegionCatalog.name(code) +
                        " " + tr("的规则集尚未下载。下载后该地区可直连;也可直接启动(将回退到内置地区)。"),
                    color = theme.textSecondary,
                    fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(4.dp))
            // Only this action takes the focus requester; the other two get focus only through
            // D-pad navigation.
            DialogAction(tr("下载并启动"), filled = true,
                onClick = onDownload, modifier = Modifier.focusRequester(downloadFocus))
            DialogAction(tr("直接启动"), filled = false, onClick = onProceed)
            DialogAction(tr("更换地区"), filled = false, subtle = true, onClick = onChange)
        }
    }
}

@Composable
private fun DialogAction(
    label: String,
    filled: Boolean,
    subtle: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = LocalBrandTheme.current
    // Tracks focus so the action is highlighted during D-pad navigation.
    var focused by remember { mutableStateOf(false) }
    // The non-filled background is primary with alpha 0, so unfocused outlined and subtle actions
    // show through to the dialog surface.
    val bg = if (filled) theme.primary else theme.primary.copy(alpha = 0f)
    val textColor = if (filled) Color.White else if (subtle) theme.textSecondary else theme.primary
    Box(
        modifier = modifier
            .fillMaxWidth()
            .scale(if (focused) 1.03f else 1f)
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused && !filled) theme.primary.copy(alpha = 0.12f) else bg)
            .border(
                width = if (focused) 2.dp else if (!filled && !subtle) 1.dp else 0.dp,
                color = when {
                    focused -> theme.primary
                    !filled && !subtle -> theme.primary.copy(alpha = 0.5f)
                    else -> Color.Transparent
                },
                shape = RoundedCornerShape(14.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = textColor, fontSize = 16.sp,
            fontWeight = if (filled) FontWeight.SemiBold else FontWeight.Medium)
    }
}
