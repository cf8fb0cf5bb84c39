package win.nextbit.anynetgo.shared.model

/** Picks one text out of a locale → text map (such as the operator's localized site name). */
object LocalizedText {
    /**
     * The text for the first of [preferred] that matches: exactly (ignoring case and `_`/`-`), then by
     * language subtag ("zh-Hant" takes "zh" or "zh-Hans"). Without a match the Chinese source text, else
     * the first value; null only when [values] is empty.
     */
    fun pick(values: Map<String, String>, preferred: List<String>): String? {
        if (values.isEmpty()) return null
        val byTag = values.mapKeys { norm(it.key) }
        for (tag in preferred.map(::norm)) {
            byTag[tag]?.let { return it }
            val lang = tag.substringBefore('-')
            byTag.entries.firstOrNull { it.key.substringBefore('-') == lang }?.let { return it.value }
        }
        return byTag["zh-hans"] ?: byTag.entries.firstOrNull { it.key.substringBefore('-') == "zh" }?.value
            ?: values.values.first()
    }

    private fun norm(tag: String) = tag.trim().replace('_', '-').lowercase()
}
