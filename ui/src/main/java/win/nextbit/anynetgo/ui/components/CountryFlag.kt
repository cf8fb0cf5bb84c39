/*
 * Draws a round country flag from a bundled PNG, or the system flag emoji when no image can be
 * had. The PNG is read and decoded in a LaunchedEffect, so the first frame never waits on it.
 * Results go into a process-wide map keyed by lowercased code. That map also records misses as
 * null, so each code is read at most once.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException

import torsatix.ui.generated.resources.Res

import win.nextbit.anynetgo.ui.util.decodeImageBytes
import win.nextbit.anynetgo.ui.util.flagEmoji

/**
 * 国旗小圆图。先读 files/flags/<cc>.png,
 * 读不到(没打包 / 未知码)回落系统国旗 emoji。异步读+按码内存缓存,不阻塞渲染。
 */
@Composable
fun CountryFlag(code: String, size: Dp = 26.dp, modifier: Modifier = Modifier) {
    // Lowercasing makes "US" and "us" share one resource path and cache entry, while the emoji
    // below still uses the code as given.
    val key = code.lowercase()
    // Seeding from the cache lets an already loaded flag draw on its first frame. Keying remember
    // on the code resets the state when the code changes.
    var bmp by remember(key) { mutableStateOf(flagCache[key]) }
    LaunchedEffect(key) {
        // containsKey rather than a null check, because a stored null means the file was missing
        // or undecodable and should not be read again.
        if (!flagCache.containsKey(key)) {
            // Cancellation is rethrown so leaving composition does not get cached as a missing
            // flag; any other failure becomes null.
            val bytes = runCatching { Res.readBytes("files/flags/$key.png") }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            flagCache[key] = bytes?.let(::decodeImageBytes)?.let { BitmapPainter(it) }
        }
        bmp = flagCache[key]
    }
    val painter = bmp
    if (painter != null) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Emoji fallback sized to 82% of the box, e.g. 26.dp gives 21.32.sp.
        Text(
            text = flagEmoji(code),
            modifier = modifier.size(size).wrapContentHeight(),
            fontSize = (size.value * 0.82f).sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Entries are never removed, so a miss keeps the emoji for the rest of the process.
 */
private val flagCache = mutableMapOf<String, Painter?>()
