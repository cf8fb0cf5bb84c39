package win.nextbit.anynetgo.shared.config

/** Guesses a node's country from its name (tag). */
object NodeCountry {
    /** ISO code → country words (zh, English, big cities; Latin ones lowercase), in match order ("印尼" before "印度"). */
    private val KEYWORDS: List<Pair<String, String>> = listOf(
        "hk" to "香港,hong kong,hongkong", "mo" to "澳门,澳門,macau,macao", "tw" to "台湾,台灣,taiwan,台北,taipei",
        "jp" to "日本,japan,东京,東京,tokyo,大阪,osaka", "kr" to "韩国,韓國,korea,首尔,seoul",
        "sg" to "新加坡,狮城,singapore", "my" to "马来西亚,malaysia", "th" to "泰国,thailand,曼谷,bangkok",
        "vn" to "越南,vietnam", "ph" to "菲律宾,philippines", "id" to "印尼,印度尼西亚,indonesia",
        "in" to "印度,india,孟买,mumbai", "ae" to "阿联酋,迪拜,dubai,emirates", "sa" to "沙特,saudi",
        "il" to "以色列,israel", "tr" to "土耳其,turkey,türkiye,istanbul", "ru" to "俄罗斯,russia,莫斯科,moscow",
        "ua" to "乌克兰,ukraine", "gb" to "英国,united kingdom,britain,伦敦,london", "ie" to "爱尔兰,ireland",
        "fr" to "法国,france,巴黎,paris", "de" to "德国,germany,法兰克福,frankfurt", "nl" to "荷兰,netherlands,amsterdam",
        "be" to "比利时,belgium", "ch" to "瑞士,switzerland", "at" to "奥地利,austria", "it" to "意大利,italy",
        "es" to "西班牙,spain", "pt" to "葡萄牙,portugal", "se" to "瑞典,sweden", "no" to "挪威,norway",
        "fi" to "芬兰,finland", "dk" to "丹麦,denmark", "pl" to "波兰,poland", "cz" to "捷克,czech",
        "us" to "美国,united states,usa,america,洛杉矶,los angeles,圣何塞,san jose,硅谷,西雅图,seattle,纽约,new york",
        "ca" to "加拿大,canada", "mx" to "墨西哥,mexico", "br" to "巴西,brazil", "ar" to "阿根廷,argentina",
        "au" to "澳大利亚,澳洲,australia,悉尼,sydney", "nz" to "新西兰,new zealand", "za" to "南非,south africa",
        "cn" to "中国,china",
    ).flatMap { (code, words) -> words.split(',').map { it to code } }

    /** Two-letter codes a name may carry as a standalone uppercase token ("HK-01", "JP Tokyo"); UK = gb. */
    private val TOKENS = RegionCatalog.regions.associate { it.first.uppercase() to it.first } + ("UK" to "gb")

    private val NON_LETTER = Regex("[^\\p{L}]+")

    /**
     * The node's lowercase ISO country code: a flag emoji in the name wins, then country/city words
     * (whole words for Latin script), then an uppercase two-letter code token; null when nothing matches.
     */
    fun code(tag: String): String? {
        (0 until tag.length).firstNotNullOfOrNull { flagAt(tag, it) }?.let { return it }
        val words = " " + tag.lowercase().replace(NON_LETTER, " ") + " "
        KEYWORDS.firstOrNull { (word, _) -> if (word[0] < '\u0080') " $word " in words else word in tag }
            ?.let { return it.second }
        return tag.split(NON_LETTER).firstNotNullOfOrNull { TOKENS[it] }
    }

    /** [tag] without a leading flag emoji, trimmed. */
    internal fun stripFlag(tag: String): String = if (flagAt(tag, 0) != null) tag.substring(4).trim() else tag.trim()

    /** The code of a flag emoji (two regional indicators, each a surrogate pair) starting at [i], or null. */
    private fun flagAt(s: String, i: Int): String? {
        if (i + 3 >= s.length) return null
        val a = s.codePointAt(i)
        val b = s.codePointAt(i + 2)
        if (a !in 0x1F1E6..0x1F1FF || b !in 0x1F1E6..0x1F1FF) return null
        return "${'a' + (a - 0x1F1E6)}${'a' + (b - 0x1F1E6)}"
    }
}
