/*
 * Desktop platform haptics always return the no-op implementation.
 */
package win.nextbit.anynetgo.ui.anim

import androidx.compose.runtime.Composable

@Composable
fun rememberPlatformHaptics(): Haptics = NoHaptics
