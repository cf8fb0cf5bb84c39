package win.nextbit.anynetgo.shared.presentation

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.gateway.GatewayException

/**
 * Region, custom routing rules, rule sets (`<baseDir>/rules/<tag>.json`), the country database
 * (`<baseDir>/geo/GeoLite2-Country.mmdb`) and the app settings; everything persists under `routing.*`.
 */
internal class RoutingFlows(private val ctx: VmContext) {
    private val rulesDir = File(ctx.baseDir, "rules")
    private val geoFile = File(ctx.baseDir, "geo/GeoLite2-Country.mmdb")
    private val gatewayBase = ctx.gateway.baseUrl.trimEnd('/')
    private val defaultGeoUrl = "$gatewayBase/geo/GeoLite2-Country.mmdb"

    /** Rule sets added from the user's own URL: tag → URL, so updates fetch them from there again. */
    @Volatile private var customSources: Map<String, String> = ctx.prefs.get("routing.customSources") ?: emptyMap()

    /** Bumped whenever the country database changes, so the node lookups are redone. */
    private val geoVersion = MutableStateFlow(0)

    init {
        val p = ctx.prefs
        ctx.update { s ->
            s.copy(
                detectedRegion = Locale.getDefault().country.lowercase().ifEmpty { "cn" },
                regionCode = p.get("routing.region"),
                customRules = p.get("routing.customRules") ?: s.customRules,
                availableRuleSetTags = p.get("routing.indexTags") ?: s.availableRuleSetTags,
                geoDownloadSource = p.get("routing.geoSource") ?: s.geoDownloadSource,
                geoCustomMirror = p.get("routing.geoMirror") ?: s.geoCustomMirror,
                geoAutoUpdate = p.get("routing.geoAutoUpdate") ?: s.geoAutoUpdate,
                routingTab = p.get("routing.tab") ?: s.routingTab,
                geoSourceUrl = p.get("routing.geoUrl") ?: defaultGeoUrl,
                nodeFlagSource = p.get("routing.flagSource") ?: s.nodeFlagSource,
                language = p.get("routing.language") ?: s.language,
                appearance = p.get("routing.appearance") ?: s.appearance,
                hapticsEnabled = p.get("routing.haptics") ?: s.hapticsEnabled,
            )
        }
        refreshRuleSets()
        ctx.launch { publishGeo() }
        // At start: a quiet refresh of the index and, with auto-update on, of the downloaded sets.
        ctx.launch {
            attempt("", quiet = true) { refreshIndex() } ?: return@launch
            if (ctx.state.value.geoAutoUpdate) redownload(quiet = true)
        }
        // Node server → country while the flag source is the IP database.
        ctx.launch {
            combine(ctx.state.map { it.nodes to it.nodeFlagSource }.distinctUntilChanged(), geoVersion) { p, _ -> p }
                .collectLatest { (nodes, source) ->
                    val countries = withContext(Dispatchers.IO) {
                        if (source != NodeFlagSource.IpDatabase || !geoFile.isFile) emptyMap()
                        else runCatching { GeoDatabase.countries(geoFile, nodes.mapNotNull { it.server }) }.getOrElse { emptyMap() }
                    }
                    ctx.update { it.copy(nodeIPCountry = countries) }
                }
        }
    }

    // Region

    fun setRegion(code: String?) {
        val region = code?.trim()?.lowercase()?.ifEmpty { null }
        ctx.prefs.put("routing.region", region)
        ctx.update { it.copy(regionCode = region) }
        refreshRuleSets()
        ctx.reapply()
    }

    // Custom rules

    fun beginAddRule() {
        ctx.update { it.copy(ruleDraft = CustomRule(CustomRule.Kind.DOMAIN_SUFFIX, "", CustomRule.Policy.PROXY), ruleEditIndex = null) }
    }

    fun beginEditRule(index: Int) {
        ctx.update { s -> s.customRules.getOrNull(index)?.let { s.copy(ruleDraft = it, ruleEditIndex = index) } ?: s }
    }

    /** Replaces the rule being edited, or appends a new one (which then becomes the one being edited). */
    fun saveCustomRule(rule: CustomRule) {
        val saved = rule.copy(value = rule.value.trim())
        if (saved.value.isEmpty()) return
        var at = 0
        changeRules { list ->
            val index = ctx.state.value.ruleEditIndex?.takeIf { it in list.indices }
            at = index ?: list.size
            if (index != null) list.toMutableList().apply { set(index, saved) } else list + saved
        }
        ctx.update { it.copy(ruleDraft = saved, ruleEditIndex = at) }
    }

    fun removeCustomRule(index: Int) {
        changeRules { list -> if (index in list.indices) list.toMutableList().apply { removeAt(index) } else null }
    }

    fun moveCustomRule(from: Int, to: Int) {
        changeRules { list ->
            if (from !in list.indices || to !in list.indices || from == to) null
            else list.toMutableList().apply { add(to, removeAt(from)) }
        }
    }

    // Rule sets

    fun setGeoDownloadSource(source: GeoDownloadSource) {
        ctx.prefs.put("routing.geoSource", source)
        ctx.update { it.copy(geoDownloadSource = source) }
    }

    fun setGeoCustomMirror(url: String) {
        val mirror = url.trim()
        ctx.prefs.put("routing.geoMirror", mirror)
        ctx.update { it.copy(geoCustomMirror = mirror) }
    }

    fun setGeoAutoUpdate(enabled: Boolean) {
        ctx.prefs.put("routing.geoAutoUpdate", enabled)
        ctx.update { it.copy(geoAutoUpdate = enabled) }
    }

    fun updateGeoRuleSets() {
        ctx.launch {
            attempt(BAD_INDEX) { refreshIndex() } ?: return@launch
            redownload(quiet = false)
        }
    }

    fun downloadRuleSet(tag: String) {
        ctx.launch {
            val changed = attempt(BAD_RULE_SET) { fetchRuleSet(tag) } ?: return@launch
            if (changed) ctx.reapply()
        }
    }

    fun removeRuleSet(tag: String) {
        File(rulesDir, "$tag.json").delete()
        if (tag in customSources) customSources = (customSources - tag).also { ctx.prefs.put("routing.customSources", it) }
        refreshRuleSets()
        ctx.reapply()
    }

    fun addGeoRule(tag: String) {
        addWithRuleSet(tag, null)
    }

    fun addCountry(code: String) {
        addWithRuleSet("geoip-${code.trim().lowercase()}", null)
    }

    fun addGeosite(tag: String, url: String?) {
        val name = tag.trim().lowercase()
        if (TAG.matches(name)) addWithRuleSet(name, url?.trim()?.ifEmpty { null }) else ctx.toast("规则集名称无效")
    }

    fun setRoutingTab(tab: Int) {
        ctx.prefs.put("routing.tab", tab)
        ctx.update { it.copy(routingTab = tab) }
    }

    /** "Download and start" of the region prompt: fetches the home region's sets, then [then] (connect) on success. */
    fun downloadRegionRuleSet(then: () -> Unit) {
        ctx.launch {
            val ok = attempt(BAD_RULE_SET) {
                refreshIndex()
                ctx.state.value.homeRegionTags.forEach { fetchRuleSet(it) }
            } != null
            ctx.update { it.copy(regionDownloadPrompt = null) }
            if (ok) then()
        }
    }

    // Country database

    fun updateGeo(url: String) {
        val source = url.trim().ifEmpty { defaultGeoUrl }
        ctx.launch {
            attempt("数据库文件无效") { download(source, geoFile) { GeoDatabase.info(it) } } ?: return@launch
            ctx.prefs.put("routing.geoUrl", source)
            ctx.update { it.copy(geoSourceUrl = source) }
            publishGeo()
            geoVersion.value++
        }
    }

    fun removeGeo() {
        geoFile.delete()
        ctx.update { it.copy(geoStatus = GEO_MISSING, geoFileInfo = null) }
        geoVersion.value++
    }

    fun loadGeoInfo() {
        ctx.update { it.copy(geoSourceUrl = ctx.prefs.get("routing.geoUrl") ?: defaultGeoUrl) }
        ctx.launch { publishGeo() }
    }

    fun setNodeFlagSource(source: NodeFlagSource) {
        ctx.prefs.put("routing.flagSource", source)
        ctx.update { it.copy(nodeFlagSource = source) }
    }

    // App settings

    fun setLanguage(language: AppLanguage) {
        ctx.prefs.put("routing.language", language)
        ctx.update { it.copy(language = language) }
    }

    fun setAppearance(appearance: Appearance) {
        ctx.prefs.put("routing.appearance", appearance)
        ctx.update { it.copy(appearance = appearance) }
    }

    fun setHaptics(enabled: Boolean) {
        ctx.prefs.put("routing.haptics", enabled)
        ctx.update { it.copy(hapticsEnabled = enabled) }
    }

    // Helpers

    /** Applies [change] to the custom rules (null = nothing to do); persists and reapplies a change. */
    private fun changeRules(change: (List<CustomRule>) -> List<CustomRule>?) {
        var next: List<CustomRule>? = null
        ctx.update { s -> change(s.customRules).also { next = it }?.let { s.copy(customRules = it) } ?: s }
        next?.let { ctx.prefs.put("routing.customRules", it); ctx.reapply() }
    }

    /**
     * Fetches the rule set [tag] (from [url] when given, a custom source kept for updates; else from the download
     * source) unless a plain add finds it present, then adds its GEO rule: DIRECT for the home region's sets, else PROXY.
     */
    private fun addWithRuleSet(tag: String, url: String?) {
        ctx.launch {
            val fetched = if (url == null && File(rulesDir, "$tag.json").isFile) false
            else attempt(BAD_RULE_SET) { fetchRuleSet(tag, url) } ?: return@launch
            val region = ctx.state.value.run { regionCode ?: detectedRegion }
            val policy = if (tag == "geoip-$region" || tag == "geosite-$region") CustomRule.Policy.DIRECT else CustomRule.Policy.PROXY
            var added = false
            changeRules { list ->
                if (list.any { it.kind == CustomRule.Kind.GEO && it.value == tag }) null
                else list + CustomRule(CustomRule.Kind.GEO, tag, policy).also { added = true }
            }
            if (fetched && !added) ctx.reapply()
        }
    }

    /** The rule-set folder of the download source: the gateway's, or the mirror's when a mirror is chosen and given. */
    private fun ruleBase(): String {
        val s = ctx.state.value
        val mirror = s.geoCustomMirror.trim().trimEnd('/')
        return if (s.geoDownloadSource != GeoDownloadSource.Official && mirror.isNotEmpty()) mirror else "$gatewayBase/rules"
    }

    /** Reloads the index of offered rule sets. */
    private suspend fun refreshIndex() {
        val index = Json.parseToJsonElement(ctx.gateway.fetch("${ruleBase()}/index.json").decodeToString())
        val tags = index.jsonObject.getValue("ruleSets").jsonArray.map { it.jsonObject.getValue("tag").jsonPrimitive.content }
        ctx.prefs.put("routing.indexTags", tags)
        ctx.update { it.copy(availableRuleSetTags = tags) }
        refreshRuleSets()
    }

    /** Downloads one rule set (from [url] when given, which is then kept as its source); true when its file changed. */
    private suspend fun fetchRuleSet(tag: String, url: String? = null): Boolean {
        val changed = download(url ?: customSources[tag] ?: "${ruleBase()}/$tag.json", File(rulesDir, "$tag.json")) { file ->
            require(Json.parseToJsonElement(file.readText()).jsonObject["rules"] is JsonArray)
        }
        if (url != null) customSources = (customSources + (tag to url)).also { ctx.prefs.put("routing.customSources", it) }
        refreshRuleSets()
        return changed
    }

    /** Downloads every downloaded rule set again; one toast for the failures unless [quiet]. */
    private suspend fun redownload(quiet: Boolean) {
        var changed = false
        var failed = false
        for (tag in ctx.state.value.downloadedRuleSetTags) {
            attempt(BAD_RULE_SET, quiet = true) { fetchRuleSet(tag) }?.let { changed = changed || it } ?: run { failed = true }
        }
        if (failed && !quiet) ctx.toast("部分规则集更新失败")
        if (changed) ctx.reapply()
    }

    /**
     * Downloads [url] into [target] through a temp file that [check] must accept (it throws otherwise); a failure
     * leaves [target] as it was. False when the content is unchanged.
     */
    private suspend fun download(url: String, target: File, check: (File) -> Unit): Boolean {
        val bytes = ctx.gateway.fetch(url)
        return withContext(Dispatchers.IO) {
            if (target.isFile && target.readBytes().contentEquals(bytes)) return@withContext false
            target.parentFile.mkdirs()
            val temp = File(target.parentFile, target.name + ".tmp")
            try {
                temp.writeBytes(bytes)
                check(temp)
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                temp.delete()
            }
            true
        }
    }

    /** Runs [block]; a failure gives null and, unless [quiet], an error toast: the gateway's message, else [bad]. */
    private suspend fun <T> attempt(bad: String, quiet: Boolean = false, block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!quiet) ctx.toast((e as? GatewayException)?.message ?: bad)
        null
    }

    /** Recomputes what depends on the rule-set files present, the index and the region. */
    private fun refreshRuleSets() {
        val present = rulesDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.map { it.name.removeSuffix(".json") }?.toSet().orEmpty()
        ctx.update { s ->
            fun known(tag: String) = tag in present || tag in s.availableRuleSetTags
            val region = s.regionCode ?: s.detectedRegion
            s.copy(
                downloadedRuleSetTags = present,
                usableRuleSetTags = present,
                homeRegionTags = listOf("geoip-$region") + listOf("geosite-$region").filter(::known),
                regionCandidates = RegionCatalog.regions.map { (code, _) -> RegionCandidate(code, known("geoip-$code")) },
                autoRegionUsable = known("geoip-${s.detectedRegion}"),
            )
        }
    }

    /** Publishes the installed database's status and facts. */
    private suspend fun publishGeo() {
        val info = withContext(Dispatchers.IO) { if (geoFile.isFile) runCatching { GeoDatabase.info(geoFile) }.getOrNull() else null }
        ctx.update { it.copy(geoStatus = if (info != null) "已更新" else GEO_MISSING, geoFileInfo = info) }
    }

    private companion object {
        const val GEO_MISSING = "未安装"
        const val BAD_RULE_SET = "规则集格式错误"
        const val BAD_INDEX = "规则集索引格式错误"

        /** A rule-set tag usable as a file name. */
        val TAG = Regex("[a-z0-9][a-z0-9._-]*")
    }
}
