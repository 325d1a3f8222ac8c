/*
 * Checks the staff home: the six count tiles, dashboard rows opening their details, and the
 * notifications page with its links, reader and deletes. Also checks empty and failed list loads.
 * tile() reads the first text of the clickable node containing the label, which is its count.
 * deleteButton() picks the i-th clickable node with neither text nor content description.
 */
package com.cyvatro.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TodayAndPagesTest : AppTest() {
    /**
     * The first Text entry of the clickable tile is its number, for example "1" for Hearings
     * today.
     */
    private fun tile(label: String) = rule.onNode(hasText(label) and hasClickAction()).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text

    @Test fun theSixTilesCountTodayAndOpenTheirPages() {
        launch("staff")
        waitFor("Unread alerts")
        assertEquals(listOf("1", "1", "3", "1", "2", "2"), listOf("Hearings today", "Hearings tomorrow", "Tasks due",
            "Appointments today", "New enquiries", "Unread alerts").map(::tile))
        // Each triple is a tile, the page it opens and a line that page must show. Waiting also
        // for Unread alerts to disappear confirms that the home was left.
        for ((label, page, shows) in listOf(Triple("Hearings today", "Day", "Evidence · City Civil Court"),
            Triple("Hearings tomorrow", "Day", "OS 536 of 2024"), Triple("Appointments today", "Appointments", "Consultation"),
            Triple("New enquiries", "Website enquiries", "WEB-2 · Rahul Jain"), Triple("Unread alerts", "Notifications", "Hearing moved"))) {
            click(label)
            rule.waitUntil(10_000) { rule.onAllNodesWithText(page).fetchSemanticsNodes().isNotEmpty() && has(shows) && !has("Unread alerts") }
            click("‹ Back"); waitFor("Unread alerts")
        }
        click("Tasks due")
        waitFor("File the written statement")
        waitFor("+ Add task")
    }

    @Test fun theDashboardsItemsOpenTheirDetails() {
        launch("staff")
        click("Overdue"); waitFor("Mark the weak paragraphs"); click("‹ Back")
        click("Sunil Roy · 9831100000"); waitFor("Tenancy dispute"); click("‹ Back")
        click("WEB-1 · Priya Ghosh"); waitFor("The builder has not handed over my flat."); click("‹ Back")
        click("Website enquiries "); waitFor("WEB-3 · Sima Dutta")
    }

    @Test fun notificationsOpenTheirLinkOrTheReader() {
        launch("staff")
        click("Menu"); click("Notifications")
        click("Order uploaded")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // An alert with a link opens it through an outside activity, whose data string is the
        // link.
        assertEquals("https://court.example/orders/120", shadowOf(app).nextStartedActivity.dataString)
        // An alert without a link opens in a reader that Close dismisses.
        click("Hearing moved")
        waitFor("Close")
        click("Close")
        rule.waitUntil { !has("Close") }
    }

    @Test fun aDeletedNotificationGoesAndARefusedDeleteComesBack() {
        launch("staff")
        click("Menu"); click("Notifications")
        waitFor("New website enquiry")
        // Index 1 deletes the alert with id 2, which must leave both the list and the office.
        deleteButton(1).performClick()
        rule.waitUntil(10_000) { !has("New website enquiry") && office.notifications.none { it.getInt("id") == 2 } }
        // Removing id 3 on the server first makes the next delete fail, so Hearing moved must come
        // back.
        office.notifications.removeIf { it.getInt("id") == 3 }
        deleteButton(0).performClick()
        waitFor("Hearing moved")
    }

    @Test fun anEmptyListShowsItsTextAndAFailedLoadTheError() {
        // Emptying the enquiries before launch makes that list show its empty text.
        office.enquiries.clear()
        launch("staff")
        click("Menu"); click("Website enquiries")
        waitFor("No enquiries.")
        // With the office stopped, opening another list must show the connection error instead.
        office.stop()
        click("‹ Back"); click("Menu"); click("Appointments")
        waitFor("No connection to the office server.")
    }

    private fun deleteButton(i: Int) = rule.onAllNodes(hasClickAction() and SemanticsMatcher("has no words") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    })[i]
}
