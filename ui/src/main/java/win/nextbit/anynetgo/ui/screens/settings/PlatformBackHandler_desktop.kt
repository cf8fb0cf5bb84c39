/*
 * Accepts enabled and onBack but ignores both, so no back action is registered.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit
