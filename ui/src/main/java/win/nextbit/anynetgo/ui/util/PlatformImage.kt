/*
 * Turns logo bytes into a Painter that is cached across recompositions.
 */
package win.nextbit.anynetgo.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

/** 把节点/服务的 logo 原始字节转成可绘制的 Painter；无数据或解码失败返回 null。 */
@Composable
fun rememberLogoPainter(logoBytes: ByteArray?): Painter? = remember(logoBytes) {
    // ByteArray equality compares references, so a new array with the same bytes decodes again.
    logoBytes?.let { decodeImageBytes(it)?.let(::BitmapPainter) }
}
