package com.cyvatro.app

import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import office.Office
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The tests' one helper: starts the office stand-in in-process, signs in, starts MainActivity. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, set by size bucket: a width or height qualifier makes dialogs with a text field hang.
@Config(qualifiers = "xlarge")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var office: Office

    @Before fun startOffice() {
        office = Office().start()
        Api.base = "http://127.0.0.1:${office.port}/"
        Session.clear()
    }

    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closes what the test started, so that no screen (a blinking cursor, say) outlives it. */
    @After fun stopOffice() {
        started.forEach { it.close() }
        office.stop()
    }

    /** Signs in as "staff" or "client" through the stand-in (or not at all), then starts the app. */
    fun launch(signIn: String? = null): ActivityScenario<MainActivity> {
        if (signIn != null) signIn(signIn)
        return ActivityScenario.launch(MainActivity::class.java).also { started += it }
    }

    fun signIn(who: String) = runBlocking {
        Session.init(ApplicationProvider.getApplicationContext())
        val t = if (who == "staff") Api.post("auth/password", mapOf("login" to "kiran", "password" to "court-2024"))
        else Api.post("auth/start", mapOf("login" to "arun.sen@example.com"))
        val r = Api.post("auth/verify", mapOf("ticket" to t.getString("ticket"), "code" to office.lastCode))
        Session.save(r.getString("token"), r.getJSONObject("user"))
    }

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }

    fun click(text: String, exact: Boolean = false) {
        waitFor(text)
        rule.onAllNodesWithText(text, substring = !exact).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The activity that [a] started for a result with this action, skipping any others. */
    fun startedForResult(a: Activity, action: String) =
        generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == action }

    fun type(label: String, text: String) {
        waitFor(label)
        rule.onAllNodes(hasText(label, substring = true) and hasSetTextAction()).onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }
}
