package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Signature string must stay in step with setRegEmailCode(String) if that method changes.
 */
internal class SetRegEmailCodeRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setRegEmailCode(value)
    }
}
