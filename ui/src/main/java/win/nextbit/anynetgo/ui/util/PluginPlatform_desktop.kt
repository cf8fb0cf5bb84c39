package win.nextbit.anynetgo.ui.util

/** 当前设备平台标识，插件按它过滤适用的服务器。 */
val pluginPlatform: String = "desktop"
