package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Targets backToCode like RegisterBackToCodeRef; the receiver is cast to AppViewModel on every
 * invoke.
 */
internal class ForgotBackToCodeRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).backToCode()
    }
}
