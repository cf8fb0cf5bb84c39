/*
 * Forwards its String argument to the view model's setRegInvite and returns nothing.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetRegInviteRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setRegInvite(value)
    }
}
