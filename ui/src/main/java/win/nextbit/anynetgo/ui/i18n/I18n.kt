package win.nextbit.anynetgo.ui.i18n

/**
 * The offline zh→translation dictionary (`files/i18n.json`). Keys are the
 * exact Chinese source strings.
 */
internal object I18n {
    /** locale code → (zh source → translation). */
    var table: Map<String, Map<String, String>> = emptyMap()
    /** True once the dictionary JSON finished loading. */
    var loaded: Boolean = false

}
