package win.nextbit.anynetgo.ui.util

/**
 * 桌面端支持 IPv6 开关，设置页展示该开关。
 */
val ipv6ToggleSupported: Boolean = true
