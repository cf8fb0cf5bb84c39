/*
 * Runs the three account-entry flows through the UI: sign-in, registration with a mailed code, and
 * password reset. Each test checks the resulting app phase or account in state.
 */
package win.nextbit.anynetgo.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import win.nextbit.anynetgo.shared.presentation.AppPhase

class AuthUiTest {
    @Test
    fun `site code and login reach the dashboard`() = uiTest {
        signIn()
        untilText("云帆加速")
        untilText("未连接")
        assertEquals("demo@example.com", state.account?.email)
    }

    @Test
    fun `register with the mailed code signs the new account in`() = uiTest {
        siteCode()
        click("注册账号")
        type("邮箱", "new@example.com"); type("设置密码", "newpass1")
        click("验证码")
        // The code is looked up by the address and a purpose string, "register" here and "reset"
        // below.
        type("邮箱验证码", mailedCode("new@example.com", "register"))
        click("注册")
        // Checking the email as well as the phase shows it is the new account that is signed in.
        until { it.phase == AppPhase.Dashboard && it.account?.email == "new@example.com" }
    }

    @Test
    fun `forgot password resets it and the new one signs in`() = uiTest {
        siteCode()
        click("忘记密码")
        type("邮箱", "demo@example.com")
        click("验证码")
        type("邮箱验证码", mailedCode("demo@example.com", "reset")); type("新密码", "fresh5678")
        click("重置密码")
        // After a reset the app returns to Login, and signing in with the new password proves it
        // took effect.
        until { it.phase == AppPhase.Login }
        signIn(password = "fresh5678")
    }
}
