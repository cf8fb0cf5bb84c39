/*
 * A one-String callback whose invoke hands the value straight to setRegEmail.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetRegEmailRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setRegEmail(value)
    }
}
