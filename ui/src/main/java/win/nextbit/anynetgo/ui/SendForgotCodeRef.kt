package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Calls sendForgotCode on the bound view model once per invoke, with no guard against repeats.
 */
internal class SendForgotCodeRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.sendForgotCode()
    }
}
