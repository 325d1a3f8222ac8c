/*
 * Imports cases from a picked CSV file. The page first shows a plan split into rows to add, rows
 * already on the server and unreadable rows; Import then adds the new rows to the office. pick()
 * writes the text to a temp file and answers the document-picker request with that file's URI.
 */
package com.cyvatro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ImportTest : AppTest() {
    /**
     * Three rows follow the header: a new case with a date nine days ahead, TS 120 of 2024, which
     * the office already has, and a line with no fields. That gives one row in each group.
     */
    private val good = "case number, title, court, client e-mail, next date\n" +
        "CS 77 of 2025, Arun Sen v. Nagar Nigam, High Court at Calcutta, arun.sen@example.com, ${LocalDate.now().plusDays(9)}\n" +
        "TS 120 of 2024, Arun Sen v. Ratan Basu, City Civil Court\n" +
        "a note about fees\n"

    /** Picks a file holding [text] in the system's document picker. */
    private fun pick(app: ActivityScenario<MainActivity>, text: String) {
        click("Choose a file")
        val file = File.createTempFile("cases", ".csv").apply { writeText(text) }
        app.onActivity { a ->
            val asked = startedForResult(a, Intent.ACTION_OPEN_DOCUMENT)
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun importPage() = launch("staff").also { click("Menu"); click("Import cases") }

    @Test fun aPickedFileShowsItsPlanThenImports() {
        val app = importPage()
        pick(app, good)
        waitFor("Will be added · 1"); waitFor("Already there · 1"); waitFor("Cannot be read · 1")
        waitFor("CS 77 of 2025")
        // Showing the plan must not add anything to the server yet.
        assertEquals(3, office.cases.size)
        click("Import", exact = true)
        waitFor("Imported 1 case.")
        click("‹ Back"); click("Cases")
        waitFor("Arun Sen v. Nagar Nigam")
    }

    @Test fun anUnreadableFileShowsTheErrorAndKeepsTheEarlierPlan() {
        val app = importPage()
        pick(app, good)
        waitFor("Will be added · 1")
        // Control characters and no columns. After the error, the earlier plan must still be
        // shown.
        pick(app, "\u0000\u0001 not a table")
        waitFor("No case rows could be read from that file.")
        waitFor("Will be added · 1")
    }
}
