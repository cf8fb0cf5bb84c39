package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * The descriptor ()V describes goLoginFromRegistered as taking no arguments and returning nothing.
 */
internal class GoLoginFromRegisteredRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).goLoginFromRegistered()
    }
}
