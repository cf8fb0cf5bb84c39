package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Forwards the invite text unchanged; arity 1 matches the String in (String) -> Unit.
 */
internal class SetRegInviteRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setRegInvite", "setRegInvite(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setRegInvite(value)
    }
}
