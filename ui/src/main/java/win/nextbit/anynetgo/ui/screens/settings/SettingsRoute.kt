package win.nextbit.anynetgo.ui.screens.settings

/**
 * Typed route enum — every navigation destination inside the Settings page.
 */
enum class SettingsRoute {
    AppSettings,
    Advanced,
    Dns,
    Core,
    TestUrl,
    GeoDb,
    Share,
    FrontProxy,
    Routing,
    RegionPicker,
    RuleEditor,
    AddCountry,
    AddGeosite,
    Logs,
    About,
    Credits,
    PairLogin,
    ScanLogin,
}
