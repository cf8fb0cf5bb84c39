/*
 * Forwards each host string it receives, unchanged, to viewModel.probeSite as a (String) -> Unit
 * callback.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class ProbeSiteAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(host: String) {
        viewModel.probeSite(host)
    }
}
