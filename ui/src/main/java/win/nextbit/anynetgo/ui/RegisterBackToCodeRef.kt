package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Zero-argument reference to backToCode on the bound view model.
 */
internal class RegisterBackToCodeRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToCode()
    }
}
