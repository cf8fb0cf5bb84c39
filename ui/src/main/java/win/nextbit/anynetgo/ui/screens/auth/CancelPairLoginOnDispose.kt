/*
 * Cleanup result for a DisposableEffect: when Compose disposes the effect, it cancels the view
 * model's pair login.
 */
package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.runtime.DisposableEffectResult
import win.nextbit.anynetgo.shared.presentation.AppViewModel

class CancelPairLoginOnDispose(private val viewModel: AppViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.cancelPairLogin()
    }
}
