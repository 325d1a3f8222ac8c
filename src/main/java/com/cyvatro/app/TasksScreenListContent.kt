/*
 * Renders the task list from a response object, hiding any task whose id is in the shared gone
 * list and showing a message for the "done" or open view when nothing is left. The gone, undo and
 * msg states are also handed to the checkbox callback, so the list and that callback work on the
 * same state. Opening a task goes through onOpen. The delete button only stores the task in
 * confirmDelete, so the actual delete happens wherever that state is watched.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Task list of TasksScreen; tasks whose id is in [gone] are hidden. */
class TasksScreenListContent(
    private val scope: CoroutineScope,
    private val onOpen: (JSONObject) -> Unit,
    private val gone: SnapshotStateList<Int>,
    private val showDelegate: MutableState<String>,
    private val undo: MutableState<Pair<JSONObject, Boolean>?>,
    private val msg: MutableState<String?>,
    private val confirmDelete: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(d: JSONObject) {
        // Because gone is snapshot state, adding or removing an id recomposes the list; with tasks
        // 1, 2, 3 and gone holding 2, only 1 and 3 show.
        val all = d.getJSONArray("tasks").objects().filter { it.getInt("id") !in gone }
        val show by showDelegate
        // The LazyColumn below still runs when this text shows, just with no items.
        if (all.isEmpty()) Text(
            if (show == "done") "No finished task yet." else "All done — no open tasks.",
            color = muted, modifier = Modifier.padding(24.dp)
        )
        LazyColumn(contentPadding = PaddingValues(12.dp)) {
            // Keying rows by task id keeps each row's state with its task when others are filtered
            // out.
            items(all, key = { it.getInt("id") }) { t ->
                val completed = t.str("status") == "completed"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking hides the row, shows the Undo chip and sends the new status.
                    Checkbox(
                        checked = completed,
                        onCheckedChange = taskToggleCallback(t, gone, scope, undo, msg)
                    )
                    Box(Modifier.weight(1f)) {
                        // Blank parts are dropped before joining, so a task with only content
                        // shows no stray " · ". High priority tasks are drawn in red.
                        Item(
                            title = t.str("title"),
                            body = listOf(
                                t.str("assigned_names").let { if (it.isNotBlank()) "For $it" else "" },
                                t.str("case_number").let { if (it.isNotBlank()) "Case $it" else "" },
                                t.str("content")
                            ).filter { it.isNotBlank() }.joinToString(" · "),
                            sub = if (t.str("due_date").isNotBlank()) nice(t.str("due_date")) else "",
                            color = if (t.str("priority") == "high") Color(0xFFB91C1C) else navy,
                            onClick = { onOpen(t) }
                        )
                    }
                    // Only asks for confirmation here; nothing is removed from the list yet.
                    IconButton(onClick = { confirmDelete.value = t }) {
                        Icon(Icons.Default.Delete, "Delete task", tint = muted, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}
