package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.presentation.AppLanguage
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.DeleteAccountSheet
import win.nextbit.anynetgo.ui.components.StarryBackground
import win.nextbit.anynetgo.ui.i18n.I18n
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.languageName
import win.nextbit.anynetgo.ui.screens.settings.AboutView
import win.nextbit.anynetgo.ui.screens.settings.AddCountryView
import win.nextbit.anynetgo.ui.screens.settings.AddGeositeView
import win.nextbit.anynetgo.ui.screens.settings.CreditsView
import win.nextbit.anynetgo.ui.screens.settings.GeoDatabaseView
import win.nextbit.anynetgo.ui.screens.settings.RegionPickerView
import win.nextbit.anynetgo.ui.screens.settings.RuleEditorView
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * The TV settings panel, full screen: a back stack of [TvSettingsPage] starting at Root (or at
 * Region while [atRegion] is set, which is then reset). Back/Escape goes up a page; from Root it
 * sets [open] false. Pages that do the phone settings' job reuse the phone screens.
 */
@Composable
internal fun TvSettingsPanel(state: UiState, viewModel: AppViewModel, open: MutableState<Boolean>, atRegion: MutableState<Boolean>) {
    val stack = remember { mutableStateListOf<TvSettingsPage>(TvSettingsPage.Root).apply { if (atRegion.value) add(TvSettingsPage.Region) } }
    // The About page's credits list sits over it, closed by the same back.
    var credits by remember { mutableStateOf(false) }
    LaunchedEffect(atRegion.value) {
        if (atRegion.value && stack.last() != TvSettingsPage.Region) stack.add(TvSettingsPage.Region)
        atRegion.value = false
    }
    // Back on a page returns the focus to the card that opened it (the page it left is [cameFrom]).
    var cameFrom by remember { mutableStateOf<TvSettingsPage?>(null) }
    val backFocus = remember { FocusRequester() }
    val opener: (TvSettingsPage) -> Modifier = { if (it == cameFrom) Modifier.focusRequester(backFocus) else Modifier }
    val onNav: (TvSettingsPage) -> Unit = { cameFrom = null; stack.add(it) }
    val back: () -> Unit = {
        when {
            credits -> credits = false
            stack.size > 1 -> cameFrom = stack.removeAt(stack.lastIndex)
            else -> open.value = false
        }
    }
    val page = stack.last()
    // Focus enters each page on its first card (or the phone page's first focusable), so the D-pad
    // and back keys work at once; the request fails until the page is laid out, hence the retries.
    val pageFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    LaunchedEffect(page, credits) {
        // Only the Root and Rules pages hold cards that open pages.
        val toCard = (page == TvSettingsPage.Root || page == TvSettingsPage.Rules) && cameFrom != null && cameFrom != TvSettingsPage.RuleEditor
        repeat(20) { if ((if (toCard) backFocus else pageFocus).requestFocus(FocusDirection.Enter)) return@LaunchedEffect; delay(100) }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) {} // a hit here keeps clicks off the phase screen beneath
            // Keys the page left alone: back/Escape goes up, the arrows move focus (the desktop moves it only on Tab).
            .onKeyEvent {
                if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (it.key) {
                    Key.Escape, Key.Back -> { back(); true }
                    Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                    Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                    Key.DirectionLeft -> focusManager.moveFocus(FocusDirection.Left)
                    Key.DirectionRight -> focusManager.moveFocus(FocusDirection.Right)
                    else -> false
                }
            },
    ) {
        StarryBackground()
        // The TV pages take the focus request on their list, the phone pages on this box.
        val tvPage = page in listOf(TvSettingsPage.Root, TvSettingsPage.DeleteAccount, TvSettingsPage.Rules, TvSettingsPage.Language)
        Box(Modifier.fillMaxSize().then(if (tvPage) Modifier else Modifier.focusRequester(pageFocus)).focusGroup()) {
            when (page) {
                TvSettingsPage.Root, TvSettingsPage.DeleteAccount -> TvPage("设置", back, pageFocus) { rootCards(state, onNav, opener) }
                TvSettingsPage.Region -> RegionPickerView(state, onPick = { viewModel.setRegion(it); back() }, onBack = back)
                TvSettingsPage.Geo -> GeoDatabaseView(state, viewModel::updateGeo, viewModel::removeGeo, viewModel::loadGeoInfo, back)
                TvSettingsPage.Rules -> TvPage("自定义规则", back, pageFocus) {
                    val rules = state.customRules
                    // Called through its own invoke: passed on as a composable function value it fails at run time.
                    val row = RulesPageItem(rules, state, viewModel, onNav, state.homeRegionTags)
                    items(rules.size, key = RulesPageItemKey({ i, _ -> i }, rules), contentType = RulesPageItemContentType(rules)) { i ->
                        row.invoke(this, i)
                    }
                    // Keyed, so these cards stay (with their focus) when the rule count changes.
                    item("add-rule") { AddRuleItem(viewModel, onNav) }
                    item("add-country") { TvNavCard("添加国家/地区", "solar.map-point", modifier = opener(TvSettingsPage.AddCountry)) { onNav(TvSettingsPage.AddCountry) } }
                    item("add-geosite") { TvNavCard("添加 geosite", "solar.global", modifier = opener(TvSettingsPage.AddGeosite)) { onNav(TvSettingsPage.AddGeosite) } }
                }
                TvSettingsPage.RuleEditor -> RuleEditorView(state, onSave = viewModel::saveCustomRule, onBack = back)
                TvSettingsPage.AddCountry -> AddCountryView(state, onSubmit = viewModel::addCountry, onBack = back)
                TvSettingsPage.AddGeosite -> AddGeositeView(
                    state,
                    onLoad = viewModel::updateGeoRuleSets,
                    onPick = { viewModel.addGeosite(it) },
                    onAddCustom = { tag, url -> viewModel.addGeosite(tag, url) },
                    onBack = back,
                )
                TvSettingsPage.Language -> {
                    // Follow the system, the zh source, then every locale of the translation table, each named in itself.
                    val choices = listOf(AppLanguage.Auto to tr("跟随系统"), AppLanguage("zh-Hans") to "简体中文") +
                        I18n.table.keys.sorted().map { AppLanguage(it) to languageName(it) }
                    TvPage("语言", back, pageFocus) {
                        choices.forEach { (lang, name) ->
                            item { TvNavCard(name, if (state.language == lang) "solar.check-circle" else "solar.global", choice = true) { viewModel.setLanguage(lang) } }
                        }
                    }
                }
                TvSettingsPage.About -> if (credits) CreditsView(onBack = back) else {
                    AboutView(state, onOpenCredits = { credits = true }, onCheckUpdate = viewModel::checkForUpdate, onBack = back)
                }
            }
        }
        // Deleting the account runs in the phone's sheet over the root page; success leaves the panel.
        if (page == TvSettingsPage.DeleteAccount) {
            DeleteAccountSheet(
                state.account?.email.orEmpty(), localizedSiteName(state), state.logoBytes,
                onConfirm = { password -> viewModel.deleteAccount(password).also { if (it == null) open.value = false } },
                onDismiss = back,
            )
        }
    }
}

/** The Root page: one card per page; deleting the account only while signed in. */
private fun LazyListScope.rootCards(state: UiState, onNav: (TvSettingsPage) -> Unit, opener: (TvSettingsPage) -> Modifier) {
    fun card(title: String, icon: String, to: TvSettingsPage, value: String? = null) =
        item { TvNavCard(title, icon, value, modifier = opener(to)) { onNav(to) } }
    card("分流地区", "solar.map-arrow-square", TvSettingsPage.Region, state.regionCode?.let { RegionCatalog.name(it) })
    card("自定义规则", "solar.routing", TvSettingsPage.Rules)
    card("GeoLite2 数据库", "solar.server-line", TvSettingsPage.Geo)
    card("语言", "solar.global", TvSettingsPage.Language)
    card("关于", "solar.info-circle", TvSettingsPage.About, state.appVersion)
    if (state.phase == AppPhase.Dashboard) card("注销账号", "solar.shield-cross", TvSettingsPage.DeleteAccount)
}

/** A TV page: a back pill and the [title] (zh key) over a lazy column of cards, which [focus] enters. */
@Composable
private fun TvPage(title: String, onBack: () -> Unit, focus: FocusRequester, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 80.dp, vertical = 36.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            SPill(tr("返回"), "solar.alt-arrow-left", onClick = onBack)
            Text(tr(title), color = SWhite, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
        LazyColumn(
            Modifier.widthIn(max = 860.dp).fillMaxWidth().focusRequester(focus),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(vertical = 6.dp, horizontal = 4.dp),
            content = content,
        )
    }
}

/** A card that opens a page: icon, [title] (zh key), optional [value], chevron; a [choice] shows its title as is, without chevron. */
@Composable
private fun TvNavCard(title: String, icon: String, value: String? = null, choice: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    FocusCard(onClick = onClick, modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            SolarIcon(icon, size = 22.dp, tint = LocalBrandTheme.current.primary)
            Text(if (choice) title else tr(title), Modifier.weight(1f), color = SWhite, fontSize = 17.sp)
            value?.let { Text(it, color = SSecondary, fontSize = 14.sp) }
            if (!choice) SolarIcon("solar.alt-arrow-right", size = 18.dp, tint = SSecondary)
        }
    }
}
