package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * Top bar of the auth screens: a back arrow on the left when [onBack] is set, a gear on the right
 * when [onSettings] is set. Callers compose it inside a full-screen Box, where it sits at the top.
 */
@Composable
fun AuthTopBar(onBack: (() -> Unit)? = null, onSettings: (() -> Unit)? = null) {
    val t = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            SolarIcon("solar.alt-arrow-left", Modifier.clip(CircleShape).clickable(onClick = onBack).padding(10.dp), 24.dp, t.textPrimary)
        }
        Spacer(Modifier.weight(1f))
        if (onSettings != null) {
            SolarIcon("solar.settings", Modifier.clip(CircleShape).clickable(onClick = onSettings).padding(10.dp), 24.dp, t.textSecondary)
        }
    }
}
