package com.torlato.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class AuthTest : AppTestBase() {
    private fun fill(vararg fields: Pair<String, String>) =
        fields.forEach { (field, text) -> compose.onNodeWithText(field).performTextReplacement(text) }

    @Test
    fun logInWithWrongThenRightPasswordAndStartAgainOnHome() {
        loggedIn("bob", "secret1")
        app.tokenManager.clear()
        launch()
        waitFor("没有账号")
        fill("用户名" to "bob", "密码" to "wrong-pw")
        click("登录")
        waitFor("用户名或密码错误")

        fill("密码" to "secret1")
        click("登录")
        waitFor("退出登录")

        scenario.close()
        launch()
        waitFor("退出登录")
    }

    @Test
    fun loginShowsBlankAndUnreachableServerErrors() {
        launch()
        waitFor("没有账号")
        click("登录")
        waitFor("请填写所有字段")

        server.stop()
        fill("用户名" to "bob", "密码" to "secret1")
        click("登录")
        waitFor("网络错误")
    }

    @Test
    fun registerLandsOnHome() {
        launch()
        waitFor("没有账号")
        click("没有账号")
        fill("用户名" to "carol", "密码" to "secret1", "确认密码" to "secret1")
        click("注  册")
        waitFor("退出登录")
        waitFor("Tokyo-01")
    }

    @Test
    fun registerRulesShowTheirMessages() {
        loggedIn("taken", "secret1")
        app.tokenManager.clear()
        launch()
        waitFor("没有账号")
        click("没有账号")
        click("注  册")
        waitFor("请填写所有字段")

        fill("用户名" to "taken", "密码" to "secret1", "确认密码" to "secret2")
        click("注  册")
        waitFor("两次密码不一致")

        fill("密码" to "abcde", "确认密码" to "abcde")
        click("注  册")
        waitFor("密码至少需要6个字符")

        fill("密码" to "abcdef", "确认密码" to "abcdef")
        click("注  册")
        waitFor("用户名已存在")
    }
}
