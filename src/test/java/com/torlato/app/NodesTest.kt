package com.torlato.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import stubs.ApiServer
import java.util.concurrent.TimeUnit

class NodesTest : AppTestBase() {
    private fun openNodes() {
        waitFor("Tokyo-01")
        click("选择节点")
        waitFor("在线节点 (2)")
    }

    private fun texts(pattern: String) = screenTexts().filter { Regex(pattern).matches(it) }

    private fun clickButton(label: String, index: Int) =
        compose.onAllNodes(hasText(label) and hasClickAction())[index].performClick()

    @Test
    fun listsOnlineNodesFirstAndMeasuresLatencyForAllAndForOne() {
        loggedIn()
        launch()
        openNodes()
        assertEquals(listOf("在线节点 (2)", "🇯🇵 Tokyo-01", "🇸🇬 Singapore-01", "离线节点 (1)", "🇺🇸 LosAngeles-01"),
                     texts(".*(节点 \\(|-01).*"))
        waitUntil { texts("\\d+ms").size == 2 }
        assertEquals(1, texts("--").size)

        server.closeNode("Singapore-01")
        compose.onAllNodesWithContentDescription("测速")[1].performClick()
        waitUntil { texts("\\d+ms").size == 1 && texts("--").size == 2 }
    }

    @Test
    fun connectsFromTheListOnlyWithConsentSwitchesWhileConnectedAndDisconnectsByTheChip() {
        loggedIn()
        launch()
        openNodes()
        declineVpnConsent()
        clickButton("连接", 1)
        waitFor("无法建立 VPN 隧道")
        waitFor("点击连接")

        click("选择节点")
        waitFor("在线节点 (2)")
        grantVpnConsent()
        clickButton("连接", 1)
        waitFor("退出登录")
        waitFor("已连接")
        waitFor("Singapore-01")
        waitUntil { server.connectionLogs.any { it["node_name"] == "Singapore-01" && it["result"] == "success" } }

        click("选择节点")
        waitFor("✓ 已连接")
        clickButton("切换", 0)
        waitFor("退出登录")
        waitFor("点击连接")
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        waitUntil { server.connectionLogs.any { it["node_name"] == "Tokyo-01" && it["result"] == "success" } }
        waitFor("Tokyo-01")
        assertEquals("Tokyo-01", app.tokenManager.getSelectedNode())

        click("选择节点")
        click("断开连接")
        waitUntil { texts("断开连接").isEmpty() }
    }

    @Test
    fun selectsTheFirstOnlineNodeOrTheSavedOneAfterRestart() {
        loggedIn()
        launch()
        waitFor("Tokyo-01")
        assertEquals("Tokyo-01", app.tokenManager.getSelectedNode())

        scenario.close()
        app.tokenManager.saveSelectedNode("Singapore-01")
        launch()
        waitFor("Singapore-01")
    }

    @Test
    fun retryReloadsAnEmptyList() {
        loggedIn()
        val port = server.url().substringAfterLast(':').toInt()
        server.stop()
        launch()
        click("选择节点")
        waitFor("暂无可用节点")
        server = ApiServer(port)
        loggedIn()
        click("重试")
        waitFor("在线节点 (2)")
    }
}
