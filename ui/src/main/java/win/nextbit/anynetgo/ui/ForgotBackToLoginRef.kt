/*
 * Wraps the view model's backToLogin call as a zero-argument callback.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class ForgotBackToLoginRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToLogin()
    }
}
