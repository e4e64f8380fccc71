package com.torlato.app

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torlato.app.data.api.ApiClient
import com.torlato.app.data.repository.AuthRepository
import com.torlato.app.service.TorlaToService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import renradex.Renradex
import stubs.ApiServer

/** Starts the stub API server for each test and drives the app as a user and the host would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var server: ApiServer
    lateinit var scenario: ActivityScenario<MainActivity>
    private var service: ServiceController<TorlaToService>? = null
    val app: TorlaToApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = ApiServer(0)
        System.setProperty("torlato.api.url", server.url())
    }

    @After
    fun stopServer() {
        Renradex.stopTun2Socks()
        Renradex.stopSingBox()
        server.stop()
        System.clearProperty("torlato.stub.update")
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Registers a user on the server through the app's repository, which saves its token. */
    fun loggedIn(username: String = "alice", password: String = "secret1") {
        val tokens = app.tokenManager
        runBlocking { AuthRepository(ApiClient.getInstance(tokens), tokens).register(username, password).getOrThrow() }
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000) {
        waitUntil(timeoutMs) {
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun screenTexts(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** Waits as the host runs: the intents that the app starts reach TorlaToService meanwhile. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        runServices()
        ShadowLooper.idleMainLooper()
        condition()
    }

    fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    /** Clicks a button at the foot of the scrolling home screen, once the cards above it have loaded. */
    fun scrollAndClick(text: String) {
        waitFor("流量")
        waitFor("节点维护")
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Plays the host: delivers the intents the app started to TorlaToService, as Android would. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(TorlaToService::class.java).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Grants the VPN consent that the app asked for; from then on the host holds it for the app. */
    fun grantVpnConsent() {
        ShadowVpnService.setPrepareResult(null)
        answerVpnConsent(Activity.RESULT_OK)
    }

    fun declineVpnConsent() = answerVpnConsent(Activity.RESULT_CANCELED)

    private fun answerVpnConsent(result: Int) = scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, result, null)
    }
}
