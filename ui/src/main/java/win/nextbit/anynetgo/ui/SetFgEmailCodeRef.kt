package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Forwards to setFgEmailCode: one String in, no return value.
 */
internal class SetFgEmailCodeRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setFgEmailCode(value)
    }
}
