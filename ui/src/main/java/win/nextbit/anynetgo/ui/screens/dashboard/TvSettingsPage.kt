/*
 * Names each settings page as a singleton of one sealed type, so code in this module can hold the
 * current page as one value and match on it exhaustively.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

internal sealed interface TvSettingsPage {
    data object Root : TvSettingsPage
    data object Region : TvSettingsPage
    data object Geo : TvSettingsPage
    data object Rules : TvSettingsPage
    data object RuleEditor : TvSettingsPage
    data object AddCountry : TvSettingsPage
    data object AddGeosite : TvSettingsPage
    data object Language : TvSettingsPage
    data object DeleteAccount : TvSettingsPage
    data object About : TvSettingsPage
}
