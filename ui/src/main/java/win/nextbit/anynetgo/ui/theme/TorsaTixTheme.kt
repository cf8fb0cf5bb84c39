package win.nextbit.anynetgo.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import win.nextbit.anynetgo.shared.model.ThemeColorSpec
import win.nextbit.anynetgo.ui.i18n.LocalAppLocale

/** Fallback aurora colors (purple + blue) when [TorsaTixTheme]'s `operatorColor` is off. */
private val DEFAULT_AURORA = listOf(Color(0xFF8E3DCE), Color(0xFF4F5BD5))

@Composable
fun TorsaTixTheme(
    primarySpec: ThemeColorSpec? = null,
    dark: Boolean = isSystemInDarkTheme(),
    /** BCP 47 locale tag. */
    locale: String? = "zh-Hans",
    /** Operator opt-in: render the aurora in the theme's primary instead of the purple/blue defaults. */
    operatorColor: Boolean = false,
    /** Operator theme color overrides, passed to [BrandTheme.from]. */
    themeColors: Map<String, ThemeColorSpec>? = null,
    content: @Composable () -> Unit,
) {
    // Rebuilt only when the spec, the overrides or the dark flag changes; otherwise the same
    // BrandTheme is reused across recompositions.
    val theme = remember(primarySpec, themeColors, dark) { BrandTheme.from(primarySpec, themeColors, dark) }
    // Keyed on the three resolved colors plus dark, so the Material scheme is rebuilt only when
    // one of those values changes.
    val scheme = remember(theme.primary, theme.background, theme.surface, dark) {
        if (dark) darkColorScheme(
            primary = theme.primary,
            background = theme.background,
            surface = theme.surface,
        ) else lightColorScheme(
            primary = theme.primary,
            background = theme.background,
            surface = theme.surface,
        )
    }
    // The aurora follows the theme primary only when the operator opted in.
    val aurora = remember(operatorColor, theme.primary) { if (operatorColor) listOf(theme.primary) else DEFAULT_AURORA }
    MaterialTheme(colorScheme = scheme) {
        // NoIndication and a null ripple configuration mean the Material components inside content
        // draw no press ripple.
        CompositionLocalProvider(
            LocalBrandTheme provides theme,
            LocalAuroraColors provides aurora,
            LocalAppLocale provides (locale ?: "zh-Hans"),
            LocalIndication provides NoIndication,
            LocalRippleConfiguration provides null,
        ) {
            content()
        }
    }
}
