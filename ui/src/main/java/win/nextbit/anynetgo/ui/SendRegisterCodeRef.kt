package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Arity 0 matches () -> Unit; each call triggers sendRegisterCode on the view model.
 */
internal class SendRegisterCodeRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.sendRegisterCode()
    }
}
