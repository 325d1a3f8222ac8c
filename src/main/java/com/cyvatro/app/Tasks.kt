/*
 * Builds the tasks tab. The tab switches between open and finished tasks, each list loaded from
 * the server. TasksScreen owns the state that its parts share: the filter, hidden ids, the Undo
 * chip, the message, the delete dialog and the add form. Changing the filter reloads the list and
 * resets the ids hidden under the previous filter. The date-picker buttons write the due date as
 * yyyy-MM-dd, or an empty text for no due date.
 */
package com.cyvatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The tasks tab: open or finished tasks, the add form, the Undo chip and delete with a confirmation. */
@Composable
fun TasksScreen(onOpen: (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    val show = remember { mutableStateOf("open") }
    // Keyed on the filter, so picking Open or Done builds a new loader and fetches with show set
    // to that value.
    val loader = rememberLoader(show.value) { Api.get("staff/tasks", mapOf("show" to show.value)) }
    // Remembered per filter, so ids hidden under one filter do not carry over to the other.
    val gone = remember(show.value) { mutableStateListOf<Int>() }
    // Holds the task that was just changed and whether it had been done, for the Undo chip.
    val undo = remember { mutableStateOf<Pair<JSONObject, Boolean>?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf<JSONObject?>(null) }
    val adding = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val due = remember { mutableStateOf("") }
    // The list content is rebuilt per filter and gets the same state holders as the rest of the
    // screen.
    val list = remember(show.value) { TasksScreenListContent(scope, onOpen, gone, show, undo, msg, confirmDelete) }
    Column {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Switching filters also drops the Undo chip, since its task belongs to the list being
            // left.
            FilterChip(show.value == "open", { show.value = "open"; undo.value = null }, { Text("Open") })
            FilterChip(show.value == "done", { show.value = "done"; undo.value = null }, { Text("Done") }, Modifier.padding(start = 6.dp))
            Spacer(Modifier.weight(1f))
            // Opening or closing the form clears any old message.
            TextButton({ adding.value = !adding.value; msg.value = null }) { Text(if (adding.value) "Close" else "+ Add task") }
        }
        // The message is shown here only while the form is closed; the form gets the same state
        // holder.
        if (adding.value) TasksScreenContent(scope, loader, title, due, adding, msg)
        else msg.value?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = Color(0xFFB91C1C)) }
        undo.value?.let { (t, wasDone) ->
            Column(Modifier.background(navy)) { TaskRowContent(wasDone, t, scope, gone, undo, msg) }
        }
        LoadBox(loader) { list(it) }
    }
    confirmDelete.value?.let { t ->
        AlertDialog({ confirmDelete.value = null },
            confirmButton = {
                TextButton({
                    // The dialog is closed and the id hidden before the request starts, so the row
                    // disappears at once; msg is handed to the delete call along with the hidden
                    // ids.
                    confirmDelete.value = null
                    val id = t.getInt("id")
                    gone.add(id)
                    scope.launch { TasksScreenDeleteTask(id, gone, msg)() }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton({ confirmDelete.value = null }) { Text("Cancel") } },
            title = { Text("Delete this task?") }, text = { Text(str(t, "title")) })
    }
}

@Composable
fun DueDateButtonContent(due: MutableState<String>) {
    Text(if (due.value.isBlank()) "Due date (optional)" else "Due " + nice(due.value))
}

/** Takes the picked day (the picker gives UTC midnight) as yyyy-MM-dd. */
@Composable
fun DatePickerConfirmButton(ds: DatePickerState, due: MutableState<String>, showDatePicker: MutableState<Boolean>) {
    TextButton({
        // With no day selected, due keeps its value but the picker still closes.
        ds.selectedDateMillis?.let {
            // The picker gives midnight UTC, so formatting in UTC keeps the picked day; in a zone
            // behind UTC, local time would fall on the day before.
            due.value = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it)
        }
        showDatePicker.value = false
    }) { Text("OK") }
}

@Composable
fun DatePickerDismissButton(due: MutableState<String>, showDatePicker: MutableState<Boolean>) {
    // Clearing due means the task has no due date, and the button then shows its "optional" label
    // again.
    TextButton({ due.value = ""; showDatePicker.value = false }) { Text("No due date") }
}

@Composable
fun AddButtonContent() {
    Text("Add task")
}
