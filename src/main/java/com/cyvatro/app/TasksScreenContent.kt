/*
 * Renders the add-task form: a title field, a due-date button that opens a date picker dialog, an
 * Add button and an error line. The title, due, adding and msg states belong to the caller and are
 * shared with addTask. addTask runs in the caller's scope when Add is pressed. Only the dialog's
 * visibility and the picker's date state are held here.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ColumnScope.TasksScreenContent(
    scope: CoroutineScope,
    loader: Loader<JSONObject>,
    title: MutableState<String>,
    due: MutableState<String>,
    adding: MutableState<Boolean>,
    msg: MutableState<String?>
) {
    Column(Modifier.padding(12.dp)) {
        OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
        val showDatePicker = remember { mutableStateOf(false) }
        OutlinedButton(onClick = { showDatePicker.value = true }, Modifier.fillMaxWidth().padding(top = 8.dp)) {
            DueDateButtonContent(due)
        }
        if (showDatePicker.value) {
            // The picker state is created only while the dialog is shown, so each opening starts
            // with a fresh picker state.
            val ds = rememberDatePickerState()
            DatePickerDialog(
                onDismissRequest = { showDatePicker.value = false },
                confirmButton = {
                    DatePickerConfirmButton(ds, due, showDatePicker)
                },
                dismissButton = {
                    DatePickerDismissButton(due, showDatePicker)
                }
            ) { DatePicker(ds) }
        }
        // Add stays disabled until the title has at least one non-whitespace character. The due
        // date is optional.
        val canAdd = title.value.isNotBlank()
        Button(onClick = { scope.launch { addTask(loader, title, due, adding, msg) } },
            enabled = canAdd, modifier = Modifier.padding(top = 8.dp)) { AddButtonContent() }
        // The last error stays on screen until it is overwritten, because nothing here clears msg.
        msg.value?.let { Text(it, color = Color(0xFFB91C1C)) }
    }
}
