package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Calls sendForgotCode on the bound receiver once per invoke, with no guard against repeats.
 */
internal class SendForgotCodeRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "sendForgotCode", "sendForgotCode()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).sendForgotCode()
    }
}
