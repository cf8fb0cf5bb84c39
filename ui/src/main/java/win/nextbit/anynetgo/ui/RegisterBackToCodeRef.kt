package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Zero-argument reference to backToCode; the receiver must be an AppViewModel or invoke throws.
 */
internal class RegisterBackToCodeRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as AppViewModel).backToCode()
    }
}
