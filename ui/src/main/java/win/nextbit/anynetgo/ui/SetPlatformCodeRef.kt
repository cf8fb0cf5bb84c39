package win.nextbit.anynetgo.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Arity 1 matches the single String parameter; the signature string must track setPlatformCode.
 */
internal class SetPlatformCodeRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as AppViewModel).setPlatformCode(value)
    }
}
