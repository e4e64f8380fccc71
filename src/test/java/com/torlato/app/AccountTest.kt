package com.torlato.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.torlato.app.data.api.ApiClient
import com.torlato.app.data.repository.AuthRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class AccountTest : AppTestBase() {
    @Test
    fun deviceIsReportedAtOnceAndAgainWithTheNodeWhileConnected() {
        loggedIn()
        launch()
        waitUntil { server.deviceReports.any { it["username"] == "alice" } }
        val first = server.deviceReports.first { it["username"] == "alice" }
        assertEquals(null, first["node_name"])
        assertEquals("1.5.0", first["app_version"])

        waitFor("Tokyo-01")
        click("点击连接")
        grantVpnConsent()
        waitFor("已连接")
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        waitUntil { server.deviceReports.any { it["node_name"] == "Tokyo-01" } }
    }

    @Test
    fun logOutReturnsToLoginAlsoAfterARestart() {
        loggedIn()
        launch()
        scrollAndClick("退出登录")
        waitFor("没有账号")
        scenario.close()
        launch()
        waitFor("没有账号")
    }

    @Test
    fun deleteAccountRemovesTheUserAndARefusalKeepsIt() {
        loggedIn("erin", "secret1")
        launch()
        scrollAndClick("注销账号")
        waitFor("没有账号")
        val tokens = app.tokenManager
        val login = runBlocking { AuthRepository(ApiClient.getInstance(tokens), tokens).login("erin", "secret1") }
        assertEquals("用户名或密码错误", login.exceptionOrNull()?.message)

        compose.onNodeWithText("用户名").performTextReplacement("demo")
        compose.onNodeWithText("密码").performTextReplacement("demo123")
        click("登录")
        scrollAndClick("注销账号")
        waitFor("注销失败")
        waitFor("退出登录")
    }
}
