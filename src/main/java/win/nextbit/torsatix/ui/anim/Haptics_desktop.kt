package win.nextbit.torsatix.ui.anim

import androidx.compose.runtime.Composable

/**
 * Desktop always hands back the shared no-op object NoHaptics.
 */
@Composable
actual fun rememberPlatformHaptics(): Haptics = NoHaptics
