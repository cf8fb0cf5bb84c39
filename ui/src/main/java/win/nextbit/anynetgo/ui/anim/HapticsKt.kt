/*
 * Picks the haptics for the composition: the platform implementation when the local flag allows
 * it, otherwise the no-op object.
 */
@file:JvmName("HapticsKt")

package win.nextbit.anynetgo.ui.anim

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/** Whether haptics are enabled; when false, rememberHaptics returns NoHaptics. */
val LocalHapticsEnabled = staticCompositionLocalOf { true }

@Composable
fun rememberHaptics(): Haptics {
    val enabled = LocalHapticsEnabled.current
    val platform = rememberPlatformHaptics()
    // Keyed on both inputs, so toggling the flag swaps the returned instance.
    return remember(enabled, platform) { if (enabled) platform else NoHaptics }
}
