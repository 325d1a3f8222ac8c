/*
 * Checks the calendar's month, day and year views and the pending list on the staff home. Headings
 * are built from the current date. Tests page with ‹, › and Today, open items on their detail
 * pages and return with ‹ Back. The pending test empties the office's lists to reach the empty
 * message.
 */
package com.cyvatro.app

import androidx.compose.ui.test.onAllNodesWithText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Test

class CalendarTest : AppTest() {
    /**
     * Formats today shifted by days and months, in US English; for example, "MMMM yyyy" with
     * months = 1 gives next month's heading.
     */
    private fun fmt(pattern: String, days: Int = 0, months: Int = 0) = SimpleDateFormat(pattern, Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days); add(Calendar.MONTH, months) }.time)

    /**
     * Waits up to ten seconds for any node showing the title, which confirms that a detail page
     * opened.
     */
    private fun page(title: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }

    @Test fun monthDayAndYearViewsPageAndOpenTheirItems() {
        launch("staff")
        click("Calendar")
        waitFor(fmt("MMMM yyyy")); waitFor("Evidence · City Civil Court")
        click("›"); waitFor(fmt("MMMM yyyy", months = 1))
        click("Today"); waitFor(fmt("MMMM yyyy")); waitFor("Tenancy dispute")
        click("Day"); waitFor(fmt("EEE, d MMM yyyy"))
        click("›"); waitFor(fmt("EEE, d MMM yyyy", days = 1)); waitFor("OS 536 of 2024")
        click("OS 536 of 2024"); page("Case"); waitFor("Mita Roy v. State Bank"); click("‹ Back")
        click("Day"); waitFor("Tenancy dispute")
        click("File the written statement"); page("Task"); waitFor("Mark done"); click("‹ Back")
        click("Consultation · Sunil Roy"); page("Appointment"); waitFor("11:30"); click("‹ Back")
        click("Enquiry · Priya Ghosh"); page("Website enquiries"); click("‹ Back")
        click("Year"); waitFor(fmt("yyyy"))
        waitFor("hearing")
        // Tapping the current month's name in the year view returns to that month.
        click(fmt("MMMM")); waitFor(fmt("MMMM yyyy"))
    }

    @Test fun pendingListShowsItsGroupsOpensItemsAndSaysWhenNothingIsPending() {
        launch("staff")
        waitFor("OVERDUE  ·  1")
        waitFor("TODAY  ·  4")
        waitFor("Review the plaint")
        // The overdue row pairs the date two days back, as nice formats it, with the task title.
        waitFor(nice(fmt("yyyy-MM-dd", days = -2)) + " · Mark the weak paragraphs")
        click("★ Review the plaint"); page("Task"); click("‹ Back")
        // Emptying all four lists before reopening leaves nothing pending.
        office.tasks.clear(); office.appointments.clear(); office.enquiries.clear(); office.cases.clear()
        click("Tasks"); click("Today")
        waitFor("Nothing pending. 🎉")
    }
}
