/*
 * A callback that takes a node id string and passes it unchanged to the view model's selectNode.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class SelectNodeAction(private val viewModel: AppViewModel) : (String) -> Unit {
  override fun invoke(nodeId: String) {
    viewModel.selectNode(nodeId)
  }
}
