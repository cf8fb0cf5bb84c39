package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Suspends, then returns deleteAccount's string for accountId without changing it.
 */
class DeleteAccountAction(private val viewModel: AppViewModel) : suspend (String) -> String {
  override suspend fun invoke(accountId: String): String = viewModel.deleteAccount(accountId)
}
