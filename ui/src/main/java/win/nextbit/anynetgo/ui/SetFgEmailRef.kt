package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Each call hands the new value to setFgEmail; no trimming or checks happen here.
 */
internal class SetFgEmailRef(receiver: Any) : FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setFgEmail", "setFgEmail(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setFgEmail(value)
    }
}
