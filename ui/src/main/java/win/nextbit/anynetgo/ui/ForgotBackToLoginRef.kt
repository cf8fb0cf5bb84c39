package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Same target as RegisterBackToLoginRef, but kept as a distinct class.
 */
internal class ForgotBackToLoginRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "backToLogin", "backToLogin()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).backToLogin()
    }
}
