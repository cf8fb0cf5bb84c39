package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Forwards the password text as given; arity 1 fits its single String parameter.
 */
internal class SetFgPasswordRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setFgPassword(value)
    }
}
