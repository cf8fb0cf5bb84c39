package win.nextbit.anynetgo.shared.model

import kotlinx.serialization.Serializable

/** The operator's app configuration, as the panel serves it with the site config. */
@Serializable
data class AppConfig(val panel: PanelConfig? = null, val plugin: PluginConfig? = null)

/** The operator's user panel: its address and how it opens ("inapp" or "browser"). */
@Serializable
data class PanelConfig(val url: String? = null, val openMode: String? = null)

/** The operator's plugin web UI: its base URL and the ids of the pages it offers. */
@Serializable
data class PluginConfig(val uiBase: String? = null, val pages: List<String> = emptyList())
