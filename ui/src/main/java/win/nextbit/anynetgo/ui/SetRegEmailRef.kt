package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Passes each new email value straight to setRegEmail on the bound view model.
 */
internal class SetRegEmailRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setRegEmail", "setRegEmail(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setRegEmail(value)
    }
}
