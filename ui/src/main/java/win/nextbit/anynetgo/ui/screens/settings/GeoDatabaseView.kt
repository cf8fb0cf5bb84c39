/*
 * Renders the settings screen for a GeoLite2 country database: a status section, a URL field with
 * a download or update action, and a delete action. It calls onLoad once when it enters
 * composition, then draws everything from UiState and sends user actions out through onUpdate and
 * onRemove. Status values are compared as Chinese tokens and passed through tr only when
 * displayed. File size and build date are formatted locally by fileSize and SimpleDateFormat.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

@Composable
fun GeoDatabaseView(
    state: UiState,
    onUpdate: (String) -> Unit,
    onRemove: () -> Unit,
    onLoad: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on Unit, so onLoad runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }
    val theme = LocalBrandTheme.current
    // Keyed on state.geoSourceUrl, so typed text survives recompositions but is replaced, and
    // unsaved edits are lost, whenever the stored URL changes.
    var url by remember(state.geoSourceUrl) { mutableStateOf(state.geoSourceUrl) }
    // Empty status or "未安装" means not installed; any other token, including "内置", counts as
    // installed and turns the action label into "更新".
    val installed = state.geoStatus.isNotEmpty() && state.geoStatus != "未安装"

    SettingsScaffold("GeoLite2 数据库", onBack) {
        // Status row always, plus the file facts when a database file is present.
        SettingsSection(
            "GeoLite2 国家数据库",
            "用于「节点国家标识 · IP库」：将节点服务器 IP 解析为所在国家。请填写运营者托管的未压缩 GeoLite2-Country.mmdb 直链。",
            buildList<@Composable () -> Unit> {
                add { StatusRow(state.geoStatus) }
                // Size and date lines appear only when geoFileInfo is non-null, and the date line
                // also needs buildEpochSeconds.
                state.geoFileInfo?.let { info ->
                    add { ValueLine("文件大小", fileSize(info.sizeBytes)) }
                    info.buildEpochSeconds?.let {
                        add {
                            // Seconds are multiplied by 1000 for Date's millisecond constructor
                            // and formatted in the default time zone, so 86400 shows as 1970-01-02
                            // in UTC.
                            ValueLine(
                                "构建日期",
                                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(it * 1000)),
                            )
                        }
                    }
                }
            },
        )
        SettingsSection(
            "URL",
            items = buildList<@Composable () -> Unit> {
                add {
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        singleLine = true,
                    )
                }
                // Tapping passes the field's current text, edited or not, straight to onUpdate
                // with no check here.
                add {
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable { onUpdate(url) }
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(tr(if (installed) "更新" else "下载"), color = theme.primary, fontSize = 16.sp)
                    }
                }
            },
        )
        // The delete action appears only for "已更新", so a "内置" database offers no removal.
        if (state.geoStatus == "已更新") {
            SettingsSection(
                items = buildList<@Composable () -> Unit> {
                    add {
                        Row(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable { onRemove() }
                                .padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(tr("删除"), color = theme.primary, fontSize = 16.sp)
                        }
                    }
                },
            )
        }
    }
}

@Composable
private fun StatusRow(status: String) {
    val theme = LocalBrandTheme.current
    // Keep the Chinese token for color/icon selection, then show the localized text.
    val (fg, icon) = when (status) {
        "已更新" -> theme.success to "solar.check-circle"
        "内置" -> theme.primary to "solar.box"
        else -> theme.textSecondary to "solar.close-circle"
    }
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 47.dp).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr("状态"), modifier = Modifier.weight(1f), color = theme.textPrimary, fontSize = 16.sp)
        SolarIcon(icon, tint = fg, modifier = Modifier.padding(end = 6.dp), size = 18.dp)
        // An empty status shows a dash, and unknown tokens fall into the grey close-circle case
        // above.
        Text(tr(status.ifEmpty { "—" }), color = fg, fontSize = 15.sp)
    }
}

@Composable
private fun ValueLine(label: String, value: String) {
    val theme = LocalBrandTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label goes through tr, but the value is shown exactly as formatted by the caller.
        Text(tr(label), modifier = Modifier.weight(1f), color = theme.textPrimary, fontSize = 16.sp)
        Text(value, color = theme.textSecondary, fontSize = 15.sp)
    }
}

/**
 * Each step divides by 1024 and truncates, not rounds, to one decimal through toLong, so 1500
 * bytes gives 14.6 tenths → 1.4 KB and 1572864 bytes gives 1.5 MB; anything from 1024 GB up still
 * prints in GB.
 */
private fun fileSize(bytes: Long): String {
    val kb = bytes / 1024.0
    return if (kb < 1024) "${(kb * 10).toLong() / 10.0} KB"
    else {
        val mb = kb / 1024
        if (mb < 1024) "${(mb * 10).toLong() / 10.0} MB" else "${(mb / 1024 * 10).toLong() / 10.0} GB"
    }
}
