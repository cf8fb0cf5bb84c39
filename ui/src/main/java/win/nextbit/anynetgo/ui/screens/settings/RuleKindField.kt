/*
 * Shows an editable settings field bound to a shared string state, with a hint taken from the
 * currently selected rule kind.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import win.nextbit.anynetgo.shared.config.SingBoxConfigParser

class RuleKindField(private val value: MutableState<String>, private val kind: MutableState<SingBoxConfigParser.CustomRule.Kind>) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    SettingsField(value.value, kindPlaceholder(kind.value)) { value.value = it }
  }
}
