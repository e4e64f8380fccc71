package com.torlato.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class VpnTest : AppTestBase() {
    private fun connectFromHome() {
        loggedIn()
        launch()
        waitFor("Tokyo-01")
        click("点击连接")
        grantVpnConsent()
    }

    @Test
    fun connectCountsTimeShowsNotificationAndReportsThenDisconnects() {
        connectFromHome()
        waitFor("已连接")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitFor("00:00:02")
        waitFor("↑ 37.0 B   ↓ 3.0 B")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("VPN 已连接", notifications.single().extras.getString("android.text"))
        waitUntil { server.connectionLogs.any { it["result"] == "success" && it["node_name"] == "Tokyo-01" } }

        click("已连接")
        waitFor("点击连接")
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun coreFailureEndsInErrorWithItsMessageAndAFailedLog() {
        server.closeNode("Tokyo-01")
        connectFromHome()
        waitFor("dial")
        waitFor("点击连接")
        waitUntil { server.connectionLogs.any { it["result"] == "failed" && "$it".contains("refused") } }
    }
}
