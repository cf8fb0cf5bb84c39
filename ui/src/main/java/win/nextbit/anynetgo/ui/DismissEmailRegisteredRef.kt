package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Zero-argument callback for dismissEmailRegistered; the receiver must be an AppViewModel
 * instance.
 */
internal class DismissEmailRegisteredRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "dismissEmailRegistered", "dismissEmailRegistered()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).dismissEmailRegistered()
    }
}
