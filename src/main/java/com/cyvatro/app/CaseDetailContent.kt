/*
 * Renders a scrollable detail view of one case from a payload whose "case" object supplies a
 * header, a priority toggle, a label/value list, and hearing and task lists. The priority flag is
 * Compose state seeded from the payload and keyed on the case id. Tapping the chip launches
 * setCasePriority in a coroutine. Each task object is stamped with the case id and number before
 * it is shown, and tapping a task passes that object to onTask.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CaseDetailContent(
    private val id: Int,
    private val onTask: (JSONObject) -> Unit,
) : @Composable (JSONObject) -> Unit {

    @Composable
    override fun invoke(d: JSONObject) {
        val c = d.getJSONObject("case")
        // Keyed on id, so a fresh payload for the same case keeps the current local flag; only a
        // different id re-reads "priority" from the payload.
        val priority = remember(id) { mutableStateOf(c.optBoolean("priority")) }
        val scope = rememberCoroutineScope()
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                (if (priority.value) "★ " else "") + str(c, "case_number"),
                color = if (priority.value) Color(0xFFB91C1C) else navy,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(str(c, "title"), color = muted)
            // The new value is computed before launching, so the coroutine gets the value intended
            // at click time, not whatever the state holds when it runs.
            FilterChip(
                selected = priority.value,
                onClick = {
                    val v = !priority.value
                    scope.launch { setCasePriority(id, v, priority) }
                },
                label = { Text(if (priority.value) "★ Priority case" else "Mark as priority") },
                modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(12.dp))
            // Rows with blank values are dropped. Court falls back to "court" when "court_name" is
            // blank.
            listOf(
                "Court" to (str(c, "court_name").ifBlank { str(c, "court") }),
                "Next date" to nice(str(c, "next_hearing_date")),
                "Fixed for" to str(c, "fixed_for"),
                "Stage" to str(c, "current_stage"),
                "Client" to str(c, "client_name"),
                "Client mobile" to str(c, "client_mobile"),
                "CNR" to str(c, "cnr_number"),
                "Petitioner" to str(c, "petitioner"),
                "Opposite party" to str(c, "opposite_party"),
                "Judge" to str(c, "judge_name"),
                "Acts" to str(c, "acts_sections"),
            ).filter { it.second.isNotBlank() }.forEach { (k, v) ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text(k, color = muted, modifier = Modifier.width(120.dp))
                    Text(v, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(14.dp))
            Text("HEARINGS", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // A missing "hearings" array gives null here, so nothing is listed, but the heading
            // above still shows.
            c.optJSONArray("hearings")?.objects()?.forEach { hg ->
                Item(
                    nice(str(hg, "hearing_date")),
                    listOf(str(hg, "fixed_for"), str(hg, "order_note")).filter { s -> s.isNotBlank() }.joinToString(" · "),
                    str(hg, "hearing_status"),
                )
            }
            Spacer(Modifier.height(10.dp))
            Text("TASKS", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            c.optJSONArray("tasks")?.objects()?.forEach { t ->
                // Each task carries its case so the task screen can show it.
                t.put("case_id", id)
                t.put("case_number", str(c, "case_number"))
                Item(
                    str(t, "title"),
                    nice(str(t, "due_date")),
                    str(t, "status"),
                    onClick = remember(onTask, t) { { onTask(t) } },
                )
            }
        }
    }
}
