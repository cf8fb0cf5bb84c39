/*
 * Renders the advanced settings page as three sections of navigation rows, then any extra content
 * supplied through LocalAdvancedExtra. Each row's summary is built from the current UiState, and
 * each click hands a SettingsRoute to onOpen, so this view only displays state and reports
 * navigation.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr

/** “高级设置”子页末尾的额外内容，默认无。 */
val LocalAdvancedExtra = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

@Composable
fun AdvancedSettingsView(state: UiState, onOpen: (SettingsRoute) -> Unit, onBack: () -> Unit) {
    SettingsScaffold("高级设置", onBack = onBack) {
        // The explicit composable type argument lets the buildList lambdas be typed as composable
        // row content.
        SettingsSection("网络", rows = buildList<@Composable () -> Unit> {
            add { NavRow("DNS 设置", dnsSummary(state.dns), "solar.shield-keyhole") { onOpen(SettingsRoute.Dns) } }
            add {
                // When sharing is on, the summary puts lanSharePort into the translated format
                // string; when it is off, a fixed hint is shown.
                NavRow("代理共享",
                    if (state.lanShareEnabled) tr("开 · 端口 %lld", state.lanSharePort) else "局域网共享代理",
                    "solar.global") { onOpen(SettingsRoute.Share) }
            }
        })
        SettingsSection("分流", rows = buildList<@Composable () -> Unit> {
            add {
                // A null regionCode falls back to the automatic-routing hint; otherwise the
                // catalog's region name fills the translated template.
                NavRow("路由分流",
                    state.regionCode?.let { tr("%@ 直连 · 规则", RegionCatalog.name(it)) } ?: "自动 · 分流地区/规则",
                    "solar.routing") { onOpen(SettingsRoute.Routing) }
            }
            add { NavRow("测速地址", "自动选择/节点延迟的探测地址", "solar.bolt") { onOpen(SettingsRoute.TestUrl) } }
        })
        SettingsSection("高级", rows = buildList<@Composable () -> Unit> {
            add {
                // The server address is shown only while frontProxy reports itself active.
                NavRow("链式代理",
                    if (state.frontProxy.isActive) tr("开 · %@", state.frontProxy.server) else "落地代理:所有节点先经过它",
                    "solar.link") { onOpen(SettingsRoute.FrontProxy) }
            }
            add { NavRow("内核设置", "TUN 协议栈 · 延迟容差 · 多路复用", "solar.cpu") { onOpen(SettingsRoute.Core) } }
        })
        LocalAdvancedExtra.current?.invoke()   // 外部注入的额外内容（可为空）
    }
}
