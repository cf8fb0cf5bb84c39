package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Bound to one view model; equality compares receiver, name and signature.
 */
internal class SubmitRegisterRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "submitRegister", "submitRegister()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).submitRegister()
    }
}
