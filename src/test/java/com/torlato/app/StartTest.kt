package com.torlato.app

import org.junit.Assert.assertEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun startsOnLoginWithoutTokenAndShowsNoDialogWithoutNewerVersion() {
        launch()
        waitFor("没有账号")
        compose.onNodeWithText("登录").assertExists()
        compose.onNodeWithText("用户名").assertExists()
        assertEquals(0, compose.onAllNodesWithText("发现新版本").fetchSemanticsNodes().size)
    }
}
