/*
 * Renders one row of a lazy country list: the index selects a code and name pair, shown as a flag
 * followed by the name in the theme's primary text colour. Tapping the row passes the code to
 * onAdd and then calls onBack, always in that order.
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

import win.nextbit.anynetgo.ui.components.CountryFlag
import win.nextbit.anynetgo.ui.theme.BrandTheme

class AddCountryItemContent(
    private val items: List<Pair<String, String>>,
    private val onAdd: (String) -> Unit,
    private val onBack: () -> Unit,
    private val theme: BrandTheme
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index lies outside items; the first pair value is the code, the second the
        // display name.
        val (code, name) = items[index]
        // Remembered so the click lambda is rebuilt only when onAdd, code or onBack change.
        val onClick = remember(onAdd, code, onBack) { { onAdd(code); onBack() } }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
                .heightIn(min = 47.dp).padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CountryFlag(code, size = 22.dp)
            Text(name, color = theme.textPrimary, fontSize = 16.sp)
        }
    }
}
