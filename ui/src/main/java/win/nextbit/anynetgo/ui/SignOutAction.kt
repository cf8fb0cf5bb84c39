/*
 * A no-argument callback that calls the view model's signOut on every invocation.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class SignOutAction(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.signOut()
  }
}
