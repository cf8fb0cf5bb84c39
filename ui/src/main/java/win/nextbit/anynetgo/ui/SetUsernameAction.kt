/*
 * Passes each username string it receives, unchanged, to viewModel.setUsername, so it can serve as
 * a (String) -> Unit callback.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetUsernameAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(username: String) {
        viewModel.setUsername(username)
    }
}
