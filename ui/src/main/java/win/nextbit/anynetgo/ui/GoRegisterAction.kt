/*
 * Exposes viewModel.goRegister as a plain () -> Unit callback that UI handlers can hold.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class GoRegisterAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goRegister()
    }
}
