/*
 * Each invoke runs submitRegister on the held view model, and nothing here filters or repeats
 * calls.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Bound to one view model.
 */
internal class SubmitRegisterRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitRegister()
    }
}
