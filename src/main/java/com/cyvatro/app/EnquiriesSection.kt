/*
 * Lists website enquiries as rows titled by id and name; tapping one hands its object to onEnq.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class EnquiriesSection(
    private val enq: List<JSONObject>,
    private val onEnq: (JSONObject) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        enq.forEach { e ->
            Item("WEB-${e.optInt("id")} · ${str(e, "name")}",
                listOf(str(e, "kind"), str(e, "phone"), str(e, "subject").ifBlank { str(e, "message") }).filter { it.isNotBlank() }.joinToString(" · "),
                nice(str(e, "created_at")), gold, onClick = { onEnq(e) })
        }
    }
}
