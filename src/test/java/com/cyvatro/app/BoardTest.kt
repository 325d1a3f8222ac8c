/*
 * Drives the staff voice board through its screen. Sentences typed in, or returned by a faked
 * speech recogniser, become cards. The cards are then created into the office's lists, and pending
 * cards and speech settings are restored from the "board" preferences. Each test starts from
 * board(), which launches as staff and opens the Board page, and then steers with say() for typed
 * text or speak() for recognised speech. The checks cover both the shown text and the office's
 * stored tasks, appointments and cases. The key cards2 holds the saved cards as a JSON array,
 * which tests seed before launch and read back after leaving.
 */
package com.cyvatro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class BoardTest : AppTest() {
    /**
     * These are the same "board" preferences the app reads, so cards seeded under cards2 before
     * board() come back as last time's cards.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("board", Context.MODE_PRIVATE)

    /**
     * Waiting for the "How to speak" label makes later steps run only once the board page is
     * showing.
     */
    private fun board(): ActivityScenario<MainActivity> = launch("staff").also { click("Board"); waitFor("How to speak") }

    private fun say(text: String) { type("English, English with", text); click("Send", exact = true) }

    /** Answers the speech recogniser's activity, as the system would. */
    private fun speak(app: ActivityScenario<MainActivity>, words: String) = app.onActivity { a ->
        val asked = startedForResult(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // The reply carries RESULT_OK and an EXTRA_RESULTS list with one entry, so the app hears
        // exactly [words] and nothing else.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(words)))
    }

    @Test fun aSentenceBecomesCardsThatOkCreates() {
        board()
        // Fires the engine's init callback with SUCCESS, so the app treats speech output as ready
        // before its reply is spoken and lastSpokenText can be checked below.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The sentence holds two item keywords, task and appointment, so two cards are expected.
        // The task has a case number, a weekday and an assignee; the appointment has a person, a
        // weekday and a time.
        say("Task review the plaint connected with TS 120 of 2024 on Friday, give it to Kiran. Also an appointment with Sunil Roy Monday 5 pm.")
        waitFor("I made 2 cards. Say OK or tap Create all.")
        // TemporalAdjusters.next gives the first Friday strictly after today, so when the test
        // runs on a Friday the expected date is a week ahead.
        val friday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY)).toString()
        // "5 pm" must appear as the 24-hour 17:00.
        listOf("review the plaint", friday, "Kiran", "Sunil Roy", "17:00").forEach(::waitFor)
        say("OK")
        waitFor("Created 2 items.")
        assertEquals("Created 2 items.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // single throws unless exactly one stored task has this title, so a differently split
        // title also fails here.
        assertEquals(friday, office.tasks.single { it.getString("title") == "review the plaint" }.getString("due_date"))
        // The newly created appointment is the last one appended to the office's list.
        assertEquals("17:00", office.appointments.last().getString("appointment_time"))
        click("Clear")
        waitFor("No cards yet.")
    }

    @Test fun aFieldFixedByVoiceOrTypingIsCheckedAgainAndCreated() {
        val app = board()
        click("🎤 Speak")
        speak(app, "Appointment with Sunil Roy")
        waitFor("Card 1 still needs appointment_date.")
        // Index 1 takes the second clickable node whose text is exactly 🎤; the "tomorrow" spoken
        // next fills the date, as the following wait shows.
        rule.onAllNodes(hasText("🎤") and hasClickAction())[1].performClick()
        speak(app, "tomorrow")
        // The spoken day is shown as tomorrow's ISO date, in yyyy-MM-dd form.
        waitFor(LocalDate.now().plusDays(1).toString())
        click("Say a time")
        // A typed time goes through the same check as a spoken one and shows as 17:00.
        type("What should this say?", "5 pm")
        click("OK", exact = true)
        waitFor("17:00")
        click("✔  Create")
        // The created label carries the date as LocalDate.toString gives it, in yyyy-MM-dd form.
        waitFor("✔ Appointment with Sunil Roy on " + LocalDate.now().plusDays(1))
        // After creating, no line reporting a still-missing field may remain.
        assertFalse(has("needed —"))
    }

    @Test fun pendingCardsAndTheSpeechSettingsComeBackAndAnUnreadableListIsIgnored() {
        // Seeds one saved card with a key, a type, the words said and empty answers. It must be
        // read again and show its title and tomorrow's date.
        prefs.edit().putString("cards2", """[{"key":"c9","type":"task","said":"Task call the clerk tomorrow","answers":{}}]""").commit()
        val app = board()
        waitFor("Your cards from last time are below.")
        waitFor("call the clerk"); waitFor(LocalDate.now().plusDays(1).toString())
        // Choosing Bengali must later send the language tag bn-IN to the recogniser.
        click("English ▾"); click("বাংলা (Bengali)")
        // Turns spoken replies off; after recreation the button must show 🔇.
        click("🔊")
        click("How to speak"); waitFor("Long sentences are fine")
        // Replacing the saved cards with text that is not JSON means the restore must skip it and
        // show an empty board. The language and sound settings must still come back.
        prefs.edit().putString("cards2", "not a list").commit()
        app.recreate()
        // After recreation the app does not reopen the board by itself, so it is opened again.
        click("Board")
        waitFor("বাংলা ▾"); waitFor("🔇"); waitFor("No cards yet.")
        click("🎤 Speak")
        app.onActivity { a ->
            val asked = startedForResult(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            assertEquals("bn-IN", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        }
    }

    @Test fun leavingTheBoardWhileItsCardsAreCheckedAgainKeepsThemAll() {
        val seeded = """[{"said":"Task file the reply","key":"c8"},{"said":"Task call the clerk tomorrow","key":"c9"}]"""
        prefs.edit().putString("cards2", seeded).commit()
        launch("staff")
        // The office holds its replies while the board is left, its first card still being checked.
        synchronized(office) { click("Board"); waitFor("file the reply"); click("Today"); rule.waitForIdle() }
        // Waits until the app rewrites cards2, then checks that both seeded cards were kept,
        // including the one still being checked when the board was left.
        rule.waitUntil(10_000) { prefs.getString("cards2", null) != seeded }
        assertEquals(2, JSONArray(prefs.getString("cards2", null)).length())
    }

    @Test fun aRefusedCardShowsTheServersWordsAndALostConnectionTheHint() {
        board()
        say("Hearing in TS 120 of 2024 tomorrow for arguments")
        waitFor("arguments")
        // Removing the case after its card was read makes creation fail with the server's own
        // message, and nothing is created.
        office.cases.removeIf { it.getString("case_number") == "TS 120 of 2024" }
        click("✔ Create all")
        waitFor("⚠ No case TS 120 of 2024.")
        waitFor("Nothing created — fill the red lines first.")
        // With the office stopped, the next sentence must fail with the connection hint.
        office.stop()
        say("Task call the clerk today")
        waitFor("No connection to the office server.")
        // With checkActivities(true), Robolectric throws when no installed activity resolves an
        // intent, so with no recogniser installed the Speak button must show the no-speech-service
        // message.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).checkActivities(true)
        click("🎤 Speak")
        waitFor("This phone has no speech service.")
    }
}
