/*
 * Renders at most one full-width, 13 sp translated status message, colored from the current brand
 * theme.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

@Composable
fun StatusLine(error: String? = null, notice: String? = null, modifier: Modifier = Modifier) {
	val theme = LocalBrandTheme.current
	// An error wins over a notice when both are set; when both are null nothing is drawn and no
	// space is taken.
	when {
		error != null -> Text(
			text = tr(error),
			color = theme.danger,
			modifier = modifier.fillMaxWidth(),
			fontSize = 13.sp,
		)
		notice != null -> Text(
			text = tr(notice),
			color = theme.success,
			modifier = modifier.fillMaxWidth(),
			fontSize = 13.sp,
		)
	}
}
