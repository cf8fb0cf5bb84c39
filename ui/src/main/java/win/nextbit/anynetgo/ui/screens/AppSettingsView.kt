package win.nextbit.anynetgo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.Locale
import win.nextbit.anynetgo.shared.presentation.AppLanguage
import win.nextbit.anynetgo.shared.presentation.Appearance
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.I18n
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.settings.NavRow
import win.nextbit.anynetgo.ui.screens.settings.RadioRow
import win.nextbit.anynetgo.ui.screens.settings.SettingsScaffold
import win.nextbit.anynetgo.ui.screens.settings.SettingsSection
import win.nextbit.anynetgo.ui.screens.settings.ToggleRow
import win.nextbit.anynetgo.ui.util.GraphicsBoost
import win.nextbit.anynetgo.ui.util.graphicsBoost

/**
 * App settings: language, appearance, graphics acceleration (where the platform offers it),
 * haptics, the current site's desktop shortcut, clearing the config cache, and About.
 */
@Composable
fun AppSettingsView(
    state: UiState,
    onLanguageChanged: (AppLanguage) -> Unit,
    onAppearanceChanged: (Appearance) -> Unit,
    onHapticsChanged: (Boolean) -> Unit,
    onShortcutDontAsk: (Boolean) -> Unit,
    onAddShortcut: () -> Unit,
    onClearConfigCache: () -> Unit,
    onAbout: () -> Unit,
    onBack: () -> Unit,
) {
    SettingsScaffold("应用设置", onBack = onBack) {
        // Follow the system, the zh source, then every locale of the translation table, each
        // named in its own language.
        SettingsSection("语言", items = buildList<@Composable () -> Unit> {
            add { RadioRow("跟随系统", state.language == AppLanguage.Auto, onClick = { onLanguageChanged(AppLanguage.Auto) }) }
            add { RadioRow("简体中文", state.language.tag == "zh-Hans", onClick = { onLanguageChanged(AppLanguage("zh-Hans")) }) }
            I18n.table.keys.sorted().forEach { key ->
                add { RadioRow(languageName(key), state.language.tag == key, onClick = { onLanguageChanged(AppLanguage(key)) }) }
            }
        })
        SettingsSection("外观", items = Appearance.entries.map { a ->
            @Composable { RadioRow(a.title, state.appearance == a, onClick = { onAppearanceChanged(a) }) }
        })
        // Shown only where the platform offers it; the value lives in render.conf, read and written directly.
        graphicsBoost?.let { control ->
            var boost by remember { mutableStateOf(control.current()) }
            SettingsSection("图形加速", footer = "重启 App 后生效", items = GraphicsBoost.entries.map { g ->
                @Composable { RadioRow(g.title, boost == g, onClick = { control.set(g); boost = control.current() }) }
            })
        }
        SettingsSection("通用", items = buildList<@Composable () -> Unit> {
            add { ToggleRow("触感反馈", checked = state.hapticsEnabled, onCheckedChange = onHapticsChanged) }
            add { NavRow("添加当前站点的桌面快捷方式", localizedSiteName(state), "solar.square-arrow-right-up") { onAddShortcut() } }
            add { ToggleRow("不再询问", checked = state.shortcutDontAsk, onCheckedChange = onShortcutDontAsk) }
            add { NavRow("清除配置缓存", "重新获取站点配置", "solar.restart-circle") { onClearConfigCache() } }
        })
        SettingsSection(items = listOf({ NavRow("关于", tr("版本") + " " + state.appVersion, "solar.info-circle") { onAbout() } }))
    }
}

/** [tag]'s language named in itself ("en" → "English"); the tag when the JDK knows no name for it. */
internal fun languageName(tag: String): String {
    val locale = Locale.forLanguageTag(tag)
    return locale.getDisplayName(locale).ifBlank { tag }.replaceFirstChar { it.titlecase(locale) }
}
