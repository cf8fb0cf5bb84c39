package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Zero-argument callback for dismissEmailRegistered on the bound view model.
 */
internal class DismissEmailRegisteredRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissEmailRegistered()
    }
}
