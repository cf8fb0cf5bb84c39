/*
 * Draws one selectable row of a tag list, where tapping the row writes its tag into a shared
 * selection state. The row leads with a country flag for tags prefixed "geoip-" and a globe icon
 * otherwise. It then shows a readable name, and a check mark when this row's tag is the selected
 * one.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import win.nextbit.anynetgo.ui.components.CountryFlag
import win.nextbit.anynetgo.ui.theme.BrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

class RuleTagRow(private val tag: String, private val value: MutableState<String>, private val theme: BrandTheme) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Row(
      modifier = Modifier.fillMaxWidth().clickable { value.value = tag }.heightIn(min = 47.dp).padding(horizontal = 16.dp, vertical = 11.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // A tag such as "geoip-cn" passes "cn" to CountryFlag, while a bare "geoip" without the dash
      // gets the globe icon.
      if (tag.startsWith("geoip-")) CountryFlag(tag.removePrefix("geoip-"), 20.dp)
      else SolarIcon("solar.global", tint = theme.primary, size = 20.dp)
      Text(geoTagName(tag), modifier = Modifier.weight(1f), color = theme.textPrimary, fontSize = 16.sp)
      // The mark follows the shared state, so it moves as soon as any writer changes the
      // selection.
      if (value.value == tag) CheckMark(theme.primary)
    }
  }
}
