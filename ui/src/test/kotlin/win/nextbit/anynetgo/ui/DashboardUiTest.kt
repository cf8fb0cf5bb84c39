/*
 * Runs the dashboard and account tabs end to end. The first test chooses the Osaka node,
 * speed-tests all nodes, connects, sends one request through the local proxy so usage is recorded,
 * disconnects, and clears the record. The second test refreshes the account, opens a plugin page,
 * signs out, and then tries account deletion. A wrong password is sent while the sheet is swiped
 * down, then the right one. Icon buttons without text are found by position or size.
 */
package win.nextbit.anynetgo.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.AppPhase

class DashboardUiTest {
    @Test
    fun `choose a node, speed test, connect through the region prompt, disconnect, clear the traffic record`() = uiTest {
        signIn()
        click("节点")
        click(state.nodes.single { "Osaka" in it.tag }.displayName)
        until { "Osaka" in it.selectedNodeTag.orEmpty() }
        tap(iconButtons().minBy { it.boundsInRoot.left }) // the bolt
        // The test waits until the speed test has finished and every node has been tested.
        until { !it.isSpeedTesting && it.testedNodes.size == it.nodes.size && it.latencies.isNotEmpty() }

        click("连接")
        untilText(state.nodeRowName)
        // The power button is taken to be the widest icon button.
        val power = { tap(iconButtons().maxBy { it.size.width }) }
        power()
        click("下载并启动") // the home region's rule set is not there yet
        until { it.tunnel == TunnelStatus.On }
        untilText("已连接")
        // The proxy port exists only while the tunnel runs. Routing one request through it is what
        // produces the daily usage the next step waits for.
        val proxy = HttpClient.newBuilder().proxy(ProxySelector.of(InetSocketAddress("127.0.0.1", tunnel.proxyPort!!))).build()
        proxy.send(HttpRequest.newBuilder(URI("${panel.baseUrl}/api/v1/update")).build(), HttpResponse.BodyHandlers.ofString())
        until { it.dailyUsage.isNotEmpty() }
        power()
        // Both the state and the tunnel itself must report stopped.
        until { it.tunnel == TunnelStatus.Off && !tunnel.isRunning }
        untilText("未连接")

        click("流量")
        click("清空")
        click("清空") // the confirmation's button
        until { it.dailyUsage.isEmpty() }
    }

    @Test
    fun `account tab refreshes, opens a plugin page, signs out, and deletes the account only with the right password`() = uiTest {
        signIn()
        click("我的")
        untilText("demo@example.com")
        // The log count is taken before the tap, so the wait below needs one more successful
        // fetch.
        val fetches = logged("GET /api/v1/subscription -> 200")
        tap(iconButtons().single()) // the refresh
        test.waitUntil("refreshed", 10_000) { logged("GET /api/v1/subscription -> 200") > fetches }

        click("我的流量")
        untilText("已在浏览器中打开")
        assertEquals(2, test.onAllNodesWithText("我的流量").fetchSemanticsNodes().size) // row and sheet title
        // Opening the page must have made exactly one ticket request.
        assertEquals(1, logged("POST /api/v1/tickets/panel -> 200"))
        click("关闭")
        test.waitUntil("sheet closed", 5_000) { test.onAllNodesWithText("已在浏览器中打开").fetchSemanticsNodes().isEmpty() }

        click("退出登录")
        click("退出登录") // confirm
        until { it.phase == AppPhase.Login }
        signIn()
        click("我的")
        click("demo@example.com")
        click("注销账号")
        type("密码", "wrong-one")
        // The stand-in answers under its own lock: held, the request stays in flight while the sheet is swiped down.
        val held = CountDownLatch(1); val release = CountDownLatch(1)
        // The held latch makes sure the background thread owns the lock before the click, so the
        // request cannot finish early.
        thread { synchronized(panel) { held.countDown(); release.await() } }
        held.await(); click("确认注销")
        test.onNodeWithText("请输入当前密码以确认").performTouchInput { swipeDown(endY = top + 800f) }
        // The lock is released only after the swipe has settled, so the wrong-password answer
        // arrives while the sheet is being dismissed.
        test.waitForIdle(); release.countDown()
        untilText("密码错误")
        test.onNodeWithText("密码错误").assertIsDisplayed() // the sheet sprang back, so its error shows
        // A wrong password leaves the user signed in on the dashboard.
        assertEquals(AppPhase.Dashboard, state.phase)
        type("密码", "demo1234"); click("确认注销")
        until { it.phase != AppPhase.Dashboard && it.account == null }
        // Only the correct password reached the delete endpoint, and only once.
        assertEquals(1, logged("POST /api/v1/account/delete -> 200"))
    }
}
