package win.nextbit.anynetgo.ui

import androidx.compose.runtime.Composable

/**
 * Desktop target has no system bars to tint, so this actual is a no-op.
 */
@Composable
fun SystemBarAppearance(darkTheme: Boolean) {
}
