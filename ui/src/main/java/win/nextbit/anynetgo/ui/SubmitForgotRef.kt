package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Zero-argument bridge to submitForgot; a non-AppViewModel receiver throws ClassCastException on
 * invoke.
 */
internal class SubmitForgotRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).submitForgot()
    }
}
