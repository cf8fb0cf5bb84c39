/*
 * Composable wrapper that returns the settings screen's geoTagName for a rule-editor tag.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.runtime.Composable
import win.nextbit.anynetgo.ui.screens.settings.geoTagName

@Composable
private fun ruleEditorGeoTagName(tag: String): String = geoTagName(tag)
