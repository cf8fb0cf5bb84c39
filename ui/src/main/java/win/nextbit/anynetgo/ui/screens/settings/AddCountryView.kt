package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * Adds a country's IP rule set as a rule: the known regions without such a rule yet, filtered by
 * name or code; a tap submits the code and goes back.
 */
@Composable
fun AddCountryView(state: UiState, onSubmit: (String) -> Unit, onBack: () -> Unit) {
    val theme = LocalBrandTheme.current
    var query by remember { mutableStateOf("") }
    val added = state.customRules.filter { it.kind == CustomRule.Kind.GEO }.map { it.value }.toSet()
    val q = query.trim()
    val regions = RegionCatalog.regions.filter { (code, name) ->
        "geoip-$code" !in added && (q.isEmpty() || name.contains(q, ignoreCase = true) || code.contains(q, ignoreCase = true))
    }

    // The part is called through its own invoke: passed on as a composable function value it
    // fails at run time (the class lacks the composable function type's JVM method).
    val row = AddCountryItemContent(regions, onSubmit, onBack, theme)

    SettingsFrame("添加国家/地区", onBack) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            SettingsSection(items = buildList<@Composable () -> Unit> {
                add { SettingsField(query, "搜索国家/地区", { query = it }) }
            })
        }
        if (regions.isEmpty()) {
            Text(tr("没有可添加的国家/地区"), Modifier.padding(horizontal = 32.dp), color = theme.textSecondary, fontSize = 13.sp)
        } else {
            LazyColumn(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)
                    .clip(RoundedCornerShape(12.dp)).background(theme.surface),
            ) {
                items(
                    count = regions.size,
                    key = AddCountryItemKey({ (it as Pair<*, *>).first!! }, regions),
                    contentType = AddCountryItemContentType(AddCountryDefaultKey, regions),
                ) { i -> row(this, i) }
            }
        }
    }
}
