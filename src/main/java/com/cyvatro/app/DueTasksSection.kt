/*
 * Shows caller-filtered due tasks, labelling and colouring each against the today string.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

class DueTasksSection(
    private val due: List<JSONObject>,
    private val today: String,
    private val onTask: (JSONObject) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        due.forEach { t ->
            val overdue = str(t, "due_date") < today
            Item(
                str(t, "title"),
                listOf(str(t, "case_number"), str(t, "content")).filter { it.isNotBlank() }.joinToString(" · "),
                if (overdue) "Overdue" else if (str(t, "due_date") == today) "Today" else "Tomorrow",
                if (overdue) Color(0xFFB91C1C) else Color(0xFFB45309), onClick = { onTask(t) },
            )
        }
    }
}
