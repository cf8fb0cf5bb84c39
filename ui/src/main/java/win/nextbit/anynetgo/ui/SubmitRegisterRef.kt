package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Bound to one view model; equality compares receiver, name and signature.
 */
internal class SubmitRegisterRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).submitRegister()
    }
}
