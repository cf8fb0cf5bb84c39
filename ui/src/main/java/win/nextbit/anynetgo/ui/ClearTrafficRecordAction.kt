/*
 * A no-argument callback that hands each invocation to the view model's clearTrafficRecord.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class ClearTrafficRecordAction(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.clearTrafficRecord()
  }
}
