package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Signature string must stay in step with setRegEmailCode(String) if that method changes.
 */
internal class SetRegEmailCodeRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setRegEmailCode", "setRegEmailCode(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setRegEmailCode(value)
    }
}
