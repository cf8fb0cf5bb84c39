/*
 * Shows a Japanese alert dialog saying some regions only get part of a shared resource, and that
 * purchases and applications are paused. The confirm button opens DEGRADED_HELP_URL and then
 * dismisses; the close button only dismisses. The caller owns visibility through onDismiss.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler

/** 降级说明弹窗：拿到的是部分可用的共享资源，不是专属/独享线路。
 *  确认按钮打开帮助链接并关闭弹窗。UI 语境日文。 */
@Composable
fun DegradedDialog(onDismiss: () -> Unit) {
    // Read during composition because the onClick lambda below cannot read composition locals.
    val uriHandler = LocalUriHandler.current
    // Back press or an outside tap calls the same onDismiss as the close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("接点が制限されています") },
        text = {
            Text(
                "現在、一部のリージョンでは共有リソースの一部のみが利用可能な状態です（専用の接点ではありません）。\n\n" +
                "購入と申込みは現在停止中で、動作確認環境は順次更新されます。詳細は公式サイトをご確認ください。",
            )
        },
        confirmButton = {
            TextButton(onClick = {
                uriHandler.openUri(DEGRADED_HELP_URL)
                onDismiss()
            }) { Text("詳しく見る") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("閉じる") } },
    )
}

/** 帮助中心降级页。 */
const val DEGRADED_HELP_URL = "https://support.example/help/degraded"
