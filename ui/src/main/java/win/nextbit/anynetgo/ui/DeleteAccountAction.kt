package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Suspends, then returns deleteAccount's result for the current password without changing it:
 * null on success, else the message to show.
 */
class DeleteAccountAction(private val viewModel: AppViewModel) : suspend (String) -> String? {
  override suspend fun invoke(password: String): String? = viewModel.deleteAccount(password)
}
