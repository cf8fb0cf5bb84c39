package win.nextbit.anynetgo.shared.config

/** The regions the app knows, named by their endonyms so the name needs no translation. */
object RegionCatalog {
    /** (lowercase ISO code, endonym) pairs the region pickers offer. */
    val regions: List<Pair<String, String>> = listOf(
        "cn" to "中国", "hk" to "香港", "mo" to "澳門", "tw" to "台灣", "jp" to "日本", "kr" to "대한민국",
        "sg" to "Singapore", "my" to "Malaysia", "th" to "ประเทศไทย", "vn" to "Việt Nam", "ph" to "Pilipinas",
        "id" to "Indonesia", "in" to "भारत", "ae" to "الإمارات", "sa" to "السعودية", "il" to "ישראל",
        "tr" to "Türkiye", "ru" to "Россия", "ua" to "Україна", "gb" to "United Kingdom", "ie" to "Ireland",
        "fr" to "France", "de" to "Deutschland", "nl" to "Nederland", "be" to "België", "ch" to "Schweiz",
        "at" to "Österreich", "it" to "Italia", "es" to "España", "pt" to "Portugal", "se" to "Sverige",
        "no" to "Norge", "fi" to "Suomi", "dk" to "Danmark", "pl" to "Polska", "cz" to "Česko",
        "us" to "United States", "ca" to "Canada", "mx" to "México", "br" to "Brasil", "ar" to "Argentina",
        "au" to "Australia", "nz" to "New Zealand", "za" to "South Africa",
    )

    private val byCode = regions.toMap()

    /** The region's name; an unknown code is shown as its uppercase self. */
    fun name(code: String): String = byCode[code.trim().lowercase()] ?: code.trim().uppercase()
}
