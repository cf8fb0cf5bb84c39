package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Calls the same backToLogin method as ForgotBackToLoginRef on the bound view model.
 */
internal class RegisterBackToLoginRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).backToLogin()
    }
}
