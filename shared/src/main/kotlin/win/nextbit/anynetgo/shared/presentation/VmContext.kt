package win.nextbit.anynetgo.shared.presentation

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.gateway.GatewayClient

/**
 * What the view model's areas share: the one [state], the gateway, the persisted [prefs], the data
 * folder and the scope their work runs in.
 */
internal class VmContext(
    val gateway: GatewayClient,
    val prefs: Prefs,
    val baseDir: File,
    val scope: CoroutineScope,
) {
    val state = MutableStateFlow(UiState())

    /** Session token of the signed-in account on the current site; null when signed out. */
    var token: String? = prefs.get<String>("token")
        set(value) { field = value; prefs.put("token", value) }

    /** Code of the current site; null before one was entered. */
    var siteCode: String? = prefs.get<String>("siteCode")
        set(value) { field = value; prefs.put("siteCode", value) }

    /** Rebuilds and restarts the running tunnel after a change to what its config holds; set by the tunnel area. */
    var reapply: () -> Unit = {}

    fun update(change: (UiState) -> UiState) = state.update(change)

    /** Shows a toast; [message] is a zh source string. */
    fun toast(message: String, kind: ToastKind = ToastKind.Error) =
        update { it.copy(toast = message, toastKind = kind, toastTick = it.toastTick + 1) }

    fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)
}
