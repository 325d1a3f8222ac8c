/*
 * Shows a one-line status for a task just marked done or reopened, with an Undo button. Undo
 * reverses taskToggleCallback's optimistic step: it clears undo, takes the id out of gone so the
 * task shows again, then posts the opposite action.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Done-state chip row: "Done: …"/"Reopened: …" plus Undo. */
@Composable
fun ColumnScope.TaskRowContent(
    wasDone: Boolean,
    t: JSONObject,
    scope: CoroutineScope,
    gone: SnapshotStateList<Int>,
    undo: MutableState<Pair<JSONObject, Boolean>?>,
    msg: MutableState<String?>
) {
    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the label the width Undo leaves, and long titles end in an ellipsis.
        Text(
            (if (wasDone) "Done: " else "Reopened: ") + str(t, "title"),
            modifier = Modifier.weight(1f),
            color = Color.White,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The click lambda is rebuilt only when t, scope or wasDone change.
        TextButton(onClick = remember(t, scope, wasDone) {
            {
                undo.value = null
                // Removes the id by value, not by index, and an absent id changes nothing.
                gone.remove(t.getInt("id"))
                // Send the reverse of the toggle that was just made
                scope.launch {
                    // For example, wasDone true posts do=reopen. On ApiException only msg is set,
                    // so the task stays shown.
                    try { Api.post("staff/tasks", mapOf("do" to (if (wasDone) "reopen" else "done"), "id" to t.getInt("id"))) }
                    catch (e: ApiException) { msg.value = e.message }
                }
            }
        }) { Text("Undo") }
    }
}
