package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Must stay in step with setRegEmailCode(String) if that method changes.
 */
internal class SetRegEmailCodeRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setRegEmailCode(value)
    }
}
