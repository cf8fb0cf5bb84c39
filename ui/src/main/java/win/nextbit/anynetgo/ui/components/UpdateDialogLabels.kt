package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.BrandTheme

/** Confirm label of the Available dialog: install a finished download, download in-app, else open the URL. */
@Composable
internal fun RowScope.downloadLabel(downloaded: Boolean, canInstall: Boolean, brand: BrandTheme) = Text(
    tr(if (downloaded) "立即安装" else if (canInstall) "下载更新" else "前往下载"),
    color = brand.primary,
    fontWeight = FontWeight.SemiBold,
)

/** Sends a running download to the background. */
@Composable
internal fun RowScope.minimizeLabel(brand: BrandTheme) = Text(tr("后台下载"), color = brand.textSecondary)

/** Closes the Available dialog. */
@Composable
internal fun RowScope.closeLabel(brand: BrandTheme) = Text(tr("稍后"), color = brand.textSecondary)

/** Opens the store page of a StoreUpdate. */
@Composable
internal fun RowScope.openLabel(brand: BrandTheme) = Text(tr("前往更新"), color = brand.primary, fontWeight = FontWeight.SemiBold)

/** Dismisses a StoreUpdate. */
@Composable
internal fun RowScope.dismissLabel(brand: BrandTheme) = Text(tr("稍后"), color = brand.textSecondary)
