/*
 * Turns one AppViewModel into a no-argument callback whose every invoke runs its backToCode
 * method.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Targets backToCode like RegisterBackToCodeRef.
 */
internal class ForgotBackToCodeRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToCode()
    }
}
