/*
 * Changes each settings page through the UI and checks that the change reaches state and the
 * summary on the parent page. The first test covers app settings, DNS, LAN share, the front proxy,
 * the test URL and the GeoLite2 download. The second covers core tolerance, a routing rule added
 * in the editor, and the region picker.
 */
package win.nextbit.anynetgo.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.jupiter.api.Test
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.ForeignDNS
import win.nextbit.anynetgo.shared.presentation.AppLanguage
import win.nextbit.anynetgo.shared.presentation.Appearance

class SettingsUiTest {
    /** Leaves a settings page by its back arrow: the small icon button at the top left (the last: the top page's). */
    private fun UiWorld.back() = tap(iconButtons().last { it.size.width in 1..60 && it.boundsInRoot.left < 60f })

    @Test
    fun `app settings, DNS, LAN share, front proxy, test URL and geo database save their changes`() = uiTest {
        signIn()
        click("我的"); click("应用设置")
        test.onAllNodesWithText("跟随系统")[0].performSemanticsAction(SemanticsActions.OnClick) // language; the last one is appearance's
        click("深色")
        until { it.language == AppLanguage.Auto && it.appearance == Appearance.Dark }
        back()

        click("高级设置")
        click("DNS 设置"); click("Google · DoH"); click("本地"); click("保存")
        // The summary row must also read the new foreign and domestic choices.
        until { it.dns.foreignPreset == ForeignDNS.GOOGLE && it.dns.domesticMode == DnsSettings.DomesticMode.SYSTEM }
        untilText("境外 Google · 境内 本地")

        click("代理共享"); click("局域网共享")
        until { it.lanShareEnabled }
        // Back on the parent page, the summary shows the port taken from state.
        back(); untilText("开 · 端口 ${state.lanSharePort}")

        click("链式代理"); type("0.0.0.0", "127.0.0.1"); click("保存")
        until { it.frontProxy.server == "127.0.0.1" }
        untilText("开 · 127.0.0.1")

        // The "GeoLite2 数据库" row on the test-URL page opens the database page.
        click("测速地址"); click("GeoLite2 数据库"); click("下载")
        until { it.geoStatus == "已更新" && it.geoFileInfo != null }
        untilText("已更新")
        back()
        // "留空使用默认" is the probe field's placeholder in TestURLView.
        type("留空使用默认", "http://127.0.0.1:9/probe"); click("保存")
        until { it.urlTestUrl == "http://127.0.0.1:9/probe" }
    }

    @Test
    fun `core tolerance, a routing rule from the editor, and the region picker`() = uiTest {
        signIn()
        click("我的"); click("高级设置")
        click("内核设置"); click("200 ms")
        until { it.urlTestTolerance == 200 }
        back()

        click("路由分流"); click("添加规则")
        // "example.com" is kindPlaceholder's text for DOMAIN_SUFFIX, which matches the kind the
        // saved rule is expected to have.
        type("example.com", "example.org"); click("直连"); click("保存")
        // The list must hold only this one rule.
        until { it.customRules == listOf(CustomRule(CustomRule.Kind.DOMAIN_SUFFIX, "example.org", CustomRule.Policy.DIRECT)) }
        untilText("example.org")

        click("规则集"); click("全部更新") // fetches the index, which makes the regions with a rule set choosable
        until { "geoip-jp" in it.availableRuleSetTags }
        click("规则"); click("分流地区"); click("日本")
        // The region can be chosen only after the index fetch above. The saved code is "jp".
        until { it.regionCode == "jp" }
        untilText("日本")
    }
}
