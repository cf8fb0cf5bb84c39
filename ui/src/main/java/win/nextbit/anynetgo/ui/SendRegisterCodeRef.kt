package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Arity 0 matches () -> Unit; each call triggers sendRegisterCode on the receiver.
 */
internal class SendRegisterCodeRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "sendRegisterCode", "sendRegisterCode()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).sendRegisterCode()
    }
}
