/*
 * Tests the pure resolvers for the UI locale tag, dark mode and the pick of a localized text.
 */
package win.nextbit.anynetgo.shared.presentation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import win.nextbit.anynetgo.shared.model.LocalizedText

class ResolveTest {
    @Test
    fun `locale tag follows the system only for auto`() {
        // Under auto, any Chinese system tag, including a traditional one or one written with an
        // underscore, gives zh-Hans; an explicit choice ignores the system.
        assertEquals("zh-Hans", resolveLocaleTag("auto", "zh-Hant-TW"))
        assertEquals("zh-Hans", resolveLocaleTag("auto", "zh_CN"))
        assertEquals("en", resolveLocaleTag("auto", "en-US"))
        assertEquals("ja", resolveLocaleTag("ja", "en-US"))
    }

    @Test
    fun `operator theme mode wins over appearance, which wins over the system`() {
        // An operator value of dark or light decides on its own. A null or auto value falls back
        // to the appearance, and only System then follows the system flag.
        assertTrue(resolveDark(Appearance.Light, "dark", systemDark = false))
        assertFalse(resolveDark(Appearance.Dark, "light", systemDark = true))
        assertTrue(resolveDark(Appearance.Dark, null, systemDark = false))
        assertTrue(resolveDark(Appearance.System, "auto", systemDark = true))
        assertFalse(resolveDark(Appearance.System, null, systemDark = false))
    }

    @Test
    fun `localized text matches exactly, then by language, then falls back to Chinese`() {
        val names = mapOf("zh-Hans" to "中", "en" to "En", "ja-JP" to "Ja")
        // en-GB falls back to en by language, and ja finds ja-JP the same way. fr and other misses
        // get the zh-Hans entry, and an empty map gives null.
        assertEquals("En", LocalizedText.pick(names, listOf("en-GB")))
        assertEquals("Ja", LocalizedText.pick(names, listOf("ja")))
        assertEquals("中", LocalizedText.pick(names, listOf("fr")))
        assertNull(LocalizedText.pick(emptyMap(), listOf("en")))
    }
}
