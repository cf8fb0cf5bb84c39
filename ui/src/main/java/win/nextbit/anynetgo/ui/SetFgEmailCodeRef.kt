package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Descriptor (Ljava/lang/String;)V must match setFgEmailCode: one String in, no return value.
 */
internal class SetFgEmailCodeRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setFgEmailCode(value)
    }
}
