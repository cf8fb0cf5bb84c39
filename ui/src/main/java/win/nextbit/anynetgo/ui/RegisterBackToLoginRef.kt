package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Calls the same backToLogin method as ForgotBackToLoginRef on the bound view model.
 */
internal class RegisterBackToLoginRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "backToLogin", "backToLogin()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).backToLogin()
    }
}
