package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Passes each new password value straight to setRegPassword on the bound view model.
 */
internal class SetRegPasswordRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setRegPassword(value)
    }
}
