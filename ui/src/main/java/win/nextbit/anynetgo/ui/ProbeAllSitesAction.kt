/*
 * Exposes viewModel.probeAllSites as a no-argument callback that UI handlers can hold.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class ProbeAllSitesAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.probeAllSites()
    }
}
