/*
 * Forwards each String it receives to setFgEmail on the bound view model.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetFgEmailRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setFgEmail(value)
    }
}
