/*
 * Exposes viewModel.login as a () -> Unit callback; each invoke calls it once.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class LoginAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.login()
    }
}
