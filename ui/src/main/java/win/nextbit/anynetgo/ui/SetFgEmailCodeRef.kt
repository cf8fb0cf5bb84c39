package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Descriptor (Ljava/lang/String;)V must match setFgEmailCode: one String in, no return value.
 */
internal class SetFgEmailCodeRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setFgEmailCode", "setFgEmailCode(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setFgEmailCode(value)
    }
}
