package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Same target as RegisterBackToLoginRef, but kept as a distinct class.
 */
internal class ForgotBackToLoginRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).backToLogin()
    }
}
