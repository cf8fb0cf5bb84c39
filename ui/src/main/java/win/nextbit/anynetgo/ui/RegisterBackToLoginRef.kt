/*
 * Exposes backToLogin on the given view model as a zero-argument function object.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class RegisterBackToLoginRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToLogin()
    }
}
