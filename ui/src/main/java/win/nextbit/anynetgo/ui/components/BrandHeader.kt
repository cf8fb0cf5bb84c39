package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * Brand block of the auth screens: the logo reveal, the site name and a subtitle. [subtitleText]
 * is a raw zh key, translated here; an empty subtitle adds no line.
 */
@Composable
fun BrandHeader(titleText: String, subtitleText: String, logoBytes: ByteArray?) {
    val t = LocalBrandTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        LogoReveal(size = 84.dp, logoBytes = logoBytes)
        Text(titleText, color = t.textPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (subtitleText.isNotEmpty()) Text(tr(subtitleText), color = t.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}
