/*
 * Renders one tappable row of a lazy list for picking a geosite code to add. The class holds the
 * code list, both callbacks and the theme, and its invoke extension is called once per list index.
 * Each row shows a globe icon and the code with its prefix stripped.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.theme.BrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

class AddGeositeItemContent(
    private val items: List<String>,
    private val onAddOnline: (String) -> Unit,
    private val onBack: () -> Unit,
    private val theme: BrandTheme,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this lookup throws.
        val code = items[index]
        // For example, "geosite-cn" is shown as "cn", while a code without that prefix is shown
        // unchanged.
        val suffix = code.removePrefix("geosite-")
        // Keyed on the code and both callbacks, so the AddGeositeOnAdd handler is rebuilt only
        // when one of them changes rather than on every recomposition.
        val onClick = remember(code, onAddOnline, onBack) {
            AddGeositeOnAdd(onAddOnline, code, onBack)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .heightIn(min = 47.dp)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon takes the theme's primary colour and the label its textPrimary colour, so
            // both follow whatever BrandTheme is passed in.
            SolarIcon("solar.global", size = 22.dp, tint = theme.primary)
            Text(
                suffix,
                color = theme.textPrimary,
                fontSize = 16.sp,
            )
        }
    }
}
