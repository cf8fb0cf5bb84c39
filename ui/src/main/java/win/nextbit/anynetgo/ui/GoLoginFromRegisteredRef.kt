package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * The descriptor ()V describes goLoginFromRegistered as taking no arguments and returning nothing.
 */
internal class GoLoginFromRegisteredRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "goLoginFromRegistered", "goLoginFromRegistered()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).goLoginFromRegistered()
    }
}
