package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Calls sendForgotCode on the bound receiver once per invoke, with no guard against repeats.
 */
internal class SendForgotCodeRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).sendForgotCode()
    }
}
