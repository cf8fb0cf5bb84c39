package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Receiver is typed Any but cast to AppViewModel, so any other receiver fails on invoke.
 */
internal class SetRegPasswordRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setRegPassword(value)
    }
}
