package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Zero-argument callback for dismissEmailRegistered; the receiver must be an AppViewModel
 * instance.
 */
internal class DismissEmailRegisteredRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).dismissEmailRegistered()
    }
}
