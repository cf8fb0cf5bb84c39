/*
 * Renders a fixed-size rounded button that asks the caller to send a code, then locks itself
 * behind a countdown ring. The caller owns the sending flag and sentTick, while the composable
 * owns only the remaining-seconds counter, which an effect keyed on sentTick lowers once per
 * second. Clicks are disabled while sending or while the counter is above zero, so onSend cannot
 * fire again until the countdown ends.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

// 发送验证码按钮：
// idle 显示“验证码”→ sending 转圈 → 成功后显示 60s 圆环倒计时，结束恢复。
@Composable
fun SendCodeButton(
    sending: Boolean,
    sentTick: Int, // 每次发送成功 +1，触发倒计时
    onSend: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    // Zero means no countdown; plain remember, so the count resets to 0 if the button leaves
    // composition.
    var remaining by remember { mutableStateOf(0) }

    // 每次 sentTick 变化启动一轮 60s 倒计时
    LaunchedEffect(sentTick) {
        // The initial tick of 0 starts nothing, and a new tick cancels the running loop, so the
        // count restarts from 60.
        if (sentTick > 0) {
            remaining = 60
            while (remaining > 0) {
                // Each pass waits one second and then decrements, so reaching 0 after about 60
                // seconds ends cooling and re-enables the click.
                delay(1000)
                remaining -= 1
            }
        }
    }
    val cooling = remaining > 0

    Box(
        Modifier
            .width(96.dp)
            .height(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(theme.surface)
            .border(1.dp, theme.separator, RoundedCornerShape(12.dp))
            .clickable(enabled = !sending && !cooling) { onSend() },
        contentAlignment = Alignment.Center,
    ) {
        // Sending is checked first, so the spinner wins even if a countdown is still running.
        when {
            sending -> CircularProgressIndicator(
                Modifier.size(20.dp), color = theme.primary, strokeWidth = 2.dp,
            )
            cooling -> Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(30.dp)) {
                    val stroke = 3.dp.toPx()
                    // The full separator-colored circle is the track that the shrinking arc is
                    // drawn over.
                    drawCircle(color = theme.separator, style = Stroke(width = stroke))
                    // 剩余时间所占比例的圆弧，从顶部开始
                    val sweep = -360f * (remaining / 60f)
                    drawArc(
                        color = theme.primary,
                        startAngle = -90f,
                        sweepAngle = sweep,
                        useCenter = false,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
                // The inner Box centers the seconds number inside the ring.
                Text("$remaining", color = theme.textSecondary, fontSize = 12.sp)
            }
            else -> Text(tr("验证码"), color = theme.primary, fontSize = 15.sp)
        }
    }
}
