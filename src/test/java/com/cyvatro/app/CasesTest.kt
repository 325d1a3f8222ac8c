/*
 * Checks the case list and case detail for staff, including priority being set and cleared on the
 * server and the ★ marker that follows it. Also checks that a client's list holds only that
 * client's cases. priority() reads the flag straight from the office's case with the given id.
 */
package com.cyvatro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CasesTest : AppTest() {
    private fun priority(id: Int) = office.cases.first { it.getInt("id") == id }.getBoolean("priority")

    @Test fun staffListOpensACaseWhosePriorityIsMarkedAndTakenBack() {
        launch("staff")
        click("Cases")
        waitFor("Arun Sen v. Ratan Basu · City Civil Court, Kolkata")
        waitFor("★ OS 536 of 2024")
        click("TS 120 of 2024")
        waitFor("Specific Relief Act s.38"); waitFor("Summons issued")
        click("Mark as priority")
        waitFor("★ Priority case"); waitFor("★ TS 120 of 2024")
        // Case id 1 is TS 120 of 2024, the case just marked.
        assertEquals(true, priority(1))
        click("‹ Back")
        click("★ TS 120 of 2024")
        click("Call the witness")
        waitFor("Confirm the date"); waitFor("Case")
        click("‹ Back")
        click("★ Priority case")
        waitFor("Mark as priority")
        assertEquals(false, priority(1))
        office.stop()
        click("Mark as priority")
        // With the office stopped the tap fails. The sleep lets the failed request finish before
        // the test checks that the case stayed unmarked.
        Thread.sleep(500); rule.waitForIdle()
        waitFor("Mark as priority")
        assertFalse(has("★ Priority case"))
    }

    @Test fun aClientSeesOnlyTheirOwnCasesAndTheirDetails() {
        launch("client")
        waitFor("MAT 45 of 2023")
        waitFor("TS 120 of 2024")
        assertFalse(has("OS 536 of 2024"))
        click("MAT 45 of 2023")
        waitFor("Family Court, Kolkata"); waitFor("Mediation report")
    }
}
