/*
 * Checks the staff task list: adding with a picked due date, ticking done with undo, reopening
 * finished tasks, deleting after a confirmation, and rows returning when the office refuses.
 * task() looks a task up on the office by title and gives null once it is deleted. openTasks()
 * launches as staff, opens Tasks and waits for the existing list.
 */
package com.cyvatro.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class TasksTest : AppTest() {
    private fun task(title: String) = office.tasks.firstOrNull { it.getString("title") == title }
    private fun openTasks() { launch("staff"); click("Tasks"); waitFor("Review the plaint") }

    @Test fun addingTakesATitleAndAPickedDueDate() {
        openTasks()
        click("+ Add task")
        // Add task stays disabled until a title is typed.
        rule.onNode(hasText("Add task") and hasClickAction()).assertIsNotEnabled()
        type("Title", "Draft the appeal")
        click("Due date (optional)")
        // Picks the 28th of the month the picker opens on, matching the expected value below.
        click(" 28, ")
        click("OK")
        // Gives the current year and month with day 28, the stored due_date form.
        val due = SimpleDateFormat("yyyy-MM-28", Locale.US).format(Date())
        waitFor("Due " + nice(due))
        // With the office down, adding fails but the form keeps its input. After a restart on the
        // same port, the same button succeeds.
        office.stop()
        click("Add task")
        waitFor("No connection to the office server.")
        office.start(office.port)
        rule.onNode(hasText("Add task") and hasClickAction()).assertIsEnabled().performClick()
        waitFor("+ Add task"); waitFor("Draft the appeal")
        assertEquals(due, task("Draft the appeal")!!.getString("due_date"))
    }

    @Test fun tickingMarksDoneWithUndoAndFinishedTasksReopen() {
        openTasks()
        // Toggle index 1 is File the written statement in the list as it is first shown.
        rule.onAllNodes(isToggleable())[1].performClick()
        waitFor("Done: File the written statement")
        rule.waitUntil(10_000) { task("File the written statement")!!.getString("status") == "completed" }
        click("Undo")
        rule.waitUntil(10_000) { task("File the written statement")!!.getString("status") == "pending" }
        // Done switches to finished tasks, where toggle index 0 is Collect certified copies.
        click("Done")
        waitFor("Collect certified copies")
        rule.onAllNodes(isToggleable())[0].performClick()
        waitFor("Reopened: Collect certified copies")
        rule.waitUntil(10_000) { task("Collect certified copies")!!.getString("status") == "pending" }
        // Reopening the only finished task leaves the finished list empty.
        waitFor("No finished task yet.")
    }

    @Test fun aRefusedToggleBringsTheRowBackWithTheError() {
        openTasks()
        // Removing the task on the server first makes the toggle fail with Not found., and the row
        // must come back unticked.
        office.tasks.remove(task("Call the witness"))
        rule.onAllNodes(isToggleable())[2].performClick()
        waitFor("Not found.")
        waitFor("Call the witness")
        assertEquals(false, has("Done: Call the witness"))
    }

    @Test fun deleteAsksThenDeletesOrBringsTheRowBack() {
        openTasks()
        rule.onAllNodesWithContentDescription("Delete task")[0].performClick()
        waitFor("Delete this task?")
        click("Delete", exact = true)
        // Waits until the task is gone both from the server and from the screen.
        rule.waitUntil(10_000) { task("Review the plaint") == null && !has("Review the plaint") }
        // The same refusal on delete must bring the row back.
        office.tasks.remove(task("Call the witness"))
        rule.onAllNodesWithContentDescription("Delete task")[1].performClick()
        click("Delete", exact = true)
        waitFor("Not found.")
        waitFor("Call the witness")
    }

    @Test fun aTaskOpensItsDetailsWhereItIsMarkedDone() {
        openTasks()
        click("Draft the mediation note")
        click("Mark done")
        waitFor("Reopen task")
        assertEquals("completed", task("Draft the mediation note")!!.getString("status"))
    }
}
