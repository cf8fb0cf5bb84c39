package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Calls goLoginFromRegistered, which takes no arguments and returns nothing.
 */
internal class GoLoginFromRegisteredRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goLoginFromRegistered()
    }
}
