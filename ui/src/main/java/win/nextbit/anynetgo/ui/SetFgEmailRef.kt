package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Each call hands the new value to setFgEmail; no trimming or checks happen here.
 */
internal class SetFgEmailRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setFgEmail(value)
    }
}
