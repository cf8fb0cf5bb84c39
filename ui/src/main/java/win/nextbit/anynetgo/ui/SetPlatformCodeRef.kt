package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Arity 1 matches the single String parameter of setPlatformCode.
 */
internal class SetPlatformCodeRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setPlatformCode(value)
    }
}
