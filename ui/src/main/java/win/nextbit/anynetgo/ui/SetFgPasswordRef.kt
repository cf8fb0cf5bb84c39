/*
 * Passes every value given to invoke unchanged to the view model's setFgPassword.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetFgPasswordRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setFgPassword(value)
    }
}
