package win.nextbit.torsatix.ui

import androidx.compose.runtime.Composable

/**
 * Desktop target has no system bars to tint, so this actual is a no-op.
 */
@Composable
actual fun SystemBarAppearance(darkTheme: Boolean) {
}
