/*
 * Draws a full-screen launch splash from the current brand theme's colors, with a star field
 * behind a centered column of logo, app name and spinner. It takes no parameters and keeps no
 * state of its own.
 */
package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.components.LogoReveal
import win.nextbit.anynetgo.ui.components.StarryBackground
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** 闪屏：主题背景 + 星空背景 + LogoReveal 揭幕 + 进度环 */
@Composable
fun LaunchSplash() {
    // Read from composition, so a different provided theme changes the background, text and ring
    // colors below.
    val theme = LocalBrandTheme.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.background),
        contentAlignment = Alignment.Center,
    ) {
        // Declared first inside the Box, so it is drawn underneath the centered column.
        StarryBackground()

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            LogoReveal(size = 96.dp)

            Text(
                "TorsaTix",
                color = theme.textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )

            // No progress value is passed, so the ring spins indefinitely rather than showing a
            // fraction.
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = theme.primary,
                strokeWidth = 2.5.dp,
            )
        }
    }
}
