package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Forwards the invite text unchanged; arity 1 matches the String in (String) -> Unit.
 */
internal class SetRegInviteRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setRegInvite(value)
    }
}
