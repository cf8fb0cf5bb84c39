package win.nextbit.anynetgo.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import torsatix.ui.generated.resources.Res
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.Locale
import win.nextbit.anynetgo.shared.model.LocalizedText
import win.nextbit.anynetgo.shared.presentation.UiState

/** The active UI locale code. Default zh-Hans; consumed by [tr] and [localizedSiteName]. */
internal val LocalAppLocale = compositionLocalOf { "zh-Hans" }

/** Loads `files/i18n.json` once, then true. */
@Composable
internal fun rememberI18nLoaded(): Boolean {
    // Seeded from the shared flag so a composable created after the first load returns true on its
    // first frame.
    val loaded = remember { mutableStateOf(I18n.loaded) }
    LaunchedEffect(Unit) {
        if (!I18n.loaded) {
            val bytes = Res.readBytes("files/i18n.json")
            // If reading or parsing throws, neither flag is set, so later callers keep reporting
            // not loaded.
            I18n.table = Json.decodeFromString(
                MapSerializer(String.serializer(), MapSerializer(String.serializer(), String.serializer())),
                bytes.decodeToString(),
            )
            // The flag is set only after the table is assigned, so a true flag always means the
            // table is in place.
            I18n.loaded = true
        }
        // Runs even when the table was already loaded, so this caller's state still flips and
        // recomposes.
        loaded.value = true
    }
    return loaded.value
}

/** Pure key→translation resolution: zh-Hans is the identity locale, any other
 *  code looks the key up in the bundled table and falls back to the Chinese
 *  source when the key (or table) is missing. */
internal fun translate(zh: String, locale: String): String =
    if (locale == "zh-Hans") zh else (I18n.table[locale].orEmpty()[zh] ?: zh)

/** The site name in the active locale, falling back to the plain site name. */
@Composable
internal fun localizedSiteName(state: UiState): String =
    state.siteNameLocalized?.takeIf { it.isNotEmpty() }
        ?.let { LocalizedText.pick(it, listOf(LocalAppLocale.current)) }
        ?: state.siteName

/** Receiver form of [localizedSiteName]. */
@Composable
@JvmName("localizedSiteNameOf")
internal fun UiState.localizedSiteName(): String = localizedSiteName(this)

/** The localization entry point `tr("中文源")`: returns the [LocalAppLocale]
 *  translation, or the Chinese source verbatim for zh-Hans / missing keys. */
@Composable
internal fun tr(zh: String): String = translate(zh, LocalAppLocale.current)

/** Receiver form of [tr]: `"连接时长".tr()`. */
@Composable
@JvmName("trOf")
internal fun String.tr(): String = tr(this)

/** iOS-style placeholder specifiers: `%@`, `%lld`/`%ld`, `%d`, `%.Nf`, `%f`.
 *  Anything else passes through untouched. */
private val IOS_SPECIFIER = Regex("%@|%lld|%ld|%d|%\\.[0-9]+f|%f")

/** `tr("中文模板%@…", arg)`: translates the template first ([translate], missing
 *  keys fall back to the Chinese source), then substitutes the positional
 *  specifiers in order. */
@Composable
internal fun tr(zh: String, vararg args: Any): String =
    iosFormat(translate(zh, LocalAppLocale.current), *args)

/** Pure `%@`/`%d` substitution over an already-translated template. `%@` is not
 *  a java.util.Formatter conversion, so the specifiers are replaced here
 *  instead of via `String.format`; surplus specifiers are left as they are. */
internal fun iosFormat(template: String, vararg args: Any): String {
    var index = 0
    return IOS_SPECIFIER.replace(template) {
        // Arguments are consumed left to right, so iosFormat("%@ x %d", "A") gives "A x %d"; extra
        // arguments are ignored.
        // A float specifier formats a number with its precision (%.1f → "1.5"); the rest take toString.
        if (index < args.size) args[index++].let { a -> if (it.value.endsWith("f") && a is Number) String.format(Locale.ROOT, it.value, a.toDouble()) else a.toString() } else it.value
    }
}
