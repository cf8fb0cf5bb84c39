/*
 * Defines the app's colour palette, with dark and light presets and a builder that lays
 * server-supplied colour specs over a preset. `from` resolves the brand colour first and picks the
 * preset by the `dark` flag. It then overrides single tokens by name, falling back to the preset's
 * values. Colours are parsed with `colorFromHex`. Two static composition locals give composables a
 * default dark palette and a two-stop gradient.
 */
package win.nextbit.anynetgo.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import win.nextbit.anynetgo.shared.model.ThemeColorSpec

/**
 * The constructor defaults form the dark palette, so `dark()` only has to set `primary` and
 * `accent`.
 */
data class BrandTheme(
    val primary: Color = Color(0xFF8E3DCE),
    val onPrimary: Color = Color.White,
    val accent: Color = Color(0xFF8E3DCE),
    val background: Color = Color.Black,
    val surface: Color = Color(0xFF1C1C1E),
    val textPrimary: Color = Color.White,
    val textSecondary: Color = Color(0xFFAEAEB2),
    val separator: Color = Color(0x5448484A),
    val success: Color = Color(0xFF34C759),
    val warning: Color = Color(0xFFFF9F0A),
    val danger: Color = Color(0xFFFF3B30),
    val connected: Color = Color(0xFF34C759)
) {
    companion object {
        fun dark(primary: Color = Color(0xFF8E3DCE)) = BrandTheme(
            primary = primary,
            accent = primary
        )

        /**
         * Only background, surface, text and separator differ from dark; the status colours are
         * shared by both presets.
         */
        fun light(primary: Color = Color(0xFF8E3DCE)) = BrandTheme(
            primary = primary,
            accent = primary,
            background = Color.White,
            surface = Color(0xFFF2F2F7),
            textPrimary = Color.Black,
            textSecondary = Color(0xFF6C6C70),
            separator = Color(0x5C3C3C43)
        )

        // Builds the theme from server colour specs. Only the brand colour, onPrimary, accent and
        // the status tokens can be overridden; missing or unparseable tokens keep the base value.
        fun from(
            primarySpec: ThemeColorSpec?,
            colors: Map<String, ThemeColorSpec>?,
            dark: Boolean
        ): BrandTheme {
            // A light/dark pair wins when both parse; otherwise the single value, then whichever side parsed.
            fun resolve(spec: ThemeColorSpec?): Color? {
                if (spec == null) return null
                val l = spec.light?.let { colorFromHex(it) }
                val d = spec.dark?.let { colorFromHex(it) }
                // Example: with light "#FFF", dark "000" and `dark` true, this returns black.
                if (l != null && d != null) return if (dark) d else l
                spec.value?.let { colorFromHex(it) }?.let { return it }
                return l ?: d
            }
            val brand = resolve(primarySpec) ?: Color(0xFF8E3DCE)
            val base = if (dark) dark(brand) else light(brand)
            // Both a missing name and a spec whose colours all fail to parse yield `fallback`.
            fun t(name: String, fallback: Color): Color {
                val spec = colors?.get(name) ?: return fallback
                return resolve(spec) ?: fallback
            }
            // This is resolved first so that `connected` falls back to the possibly overridden
            // success colour, not the preset one.
            val success = t("success", base.success)
            return base.copy(
                primary = brand,
                onPrimary = t("onPrimary", base.onPrimary),
                accent = t("accent", brand),
                background = base.background,
                surface = base.surface,
                textPrimary = base.textPrimary,
                textSecondary = base.textSecondary,
                separator = base.separator,
                success = success,
                warning = t("warning", base.warning),
                danger = t("danger", base.danger),
                connected = t("connected", success)
            )
        }
    }
}

/**
 * Composables read this dark default when no provider supplies a theme.
 */
val LocalBrandTheme = staticCompositionLocalOf { BrandTheme.dark() }

// Aurora background gradient stops
val LocalAuroraColors = staticCompositionLocalOf {
    listOf(Color(0xFF8E3DCE), Color(0xFF4F5BD5))
}
