/*
 * Each invoke calls submitForgot once on the view model given at construction, with no checks
 * added here.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Zero-argument bridge to submitForgot.
 */
internal class SubmitForgotRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitForgot()
    }
}
