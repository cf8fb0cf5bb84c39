package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Targets backToCode like RegisterBackToCodeRef; the receiver is cast to AppViewModel on every
 * invoke.
 */
internal class ForgotBackToCodeRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "backToCode", "backToCode()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).backToCode()
    }
}
