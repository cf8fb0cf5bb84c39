/*
 * Holds an overlay's title, two nullable strings, a suspend resolver and two optional suspend
 * lookups keyed by plugin id.
 */
package win.nextbit.anynetgo.ui

internal data class PluginOverlay(
    val title: String,
    val url: String?,
    val uiBase: String?,
    val resolve: suspend () -> String?,
    val refreshUrlFor: (suspend (pluginId: String) -> String?)? = null,
    val browserUrlFor: (suspend (pluginId: String) -> String?)? = null,
)
