package com.torlato.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torlato.app.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Test

class MessagesTest : AppTestBase() {
    private fun openMessages() {
        loggedIn()
        launch()
        waitFor("退出登录")
        compose.onNodeWithContentDescription("留言").performClick()
        waitFor("0/500")
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasText("发送") and hasClickAction()).performClick()
    }

    @Test
    fun sentMessagesAreListedAndTheInputEmptiesAfterEach() {
        openMessages()
        compose.onNode(hasText("发送") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNode(hasText("发送") and hasClickAction()).assertIsNotEnabled()

        send("first message")
        waitUntil { "first message" in screenTexts() && "0/500" in screenTexts() }
        send("second message")
        waitUntil { screenTexts().containsAll(listOf("first message", "second message", "0/500")) }

        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("退出登录")
    }

    @Test
    fun theSixthMessageWithinTheHourShowsTheLimit() {
        openMessages()
        val api = ApiClient.getInstance(app.tokenManager)
        runBlocking { repeat(5) { api.sendMessage(mapOf("content" to "note $it")) } }
        send("one too many")
        waitFor("每小时最多发送5条留言")
    }
}
