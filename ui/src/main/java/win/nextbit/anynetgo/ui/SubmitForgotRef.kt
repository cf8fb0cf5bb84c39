package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Zero-argument bridge to submitForgot; a non-AppViewModel receiver throws ClassCastException on
 * invoke.
 */
internal class SubmitForgotRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "submitForgot", "submitForgot()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).submitForgot()
    }
}
