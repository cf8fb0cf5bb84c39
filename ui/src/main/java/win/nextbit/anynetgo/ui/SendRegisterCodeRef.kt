package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Arity 0 matches () -> Unit; each call triggers sendRegisterCode on the receiver.
 */
internal class SendRegisterCodeRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).sendRegisterCode()
    }
}
