/*
 * Passes each password string it receives, unchanged, to viewModel.setPassword, so it can serve as
 * a (String) -> Unit callback.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetPasswordAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.setPassword(password)
    }
}
