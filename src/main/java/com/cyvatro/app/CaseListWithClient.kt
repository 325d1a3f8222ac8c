/*
 * Same case rows as CaseList, but in teal and with the client name appended to each subtitle.
 */
package com.cyvatro.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

class CaseListWithClient(
    private val onCase: (Int) -> Unit,
) {
    @Composable
    fun Content(d: JSONObject) {
        objects(d.getJSONArray("cases")).forEach { c ->
            val priority = c.optBoolean("priority")
            Item(
                (if (priority) "★ " else "") + str(c, "case_number"),
                caseLine(c) + (if (str(c, "client_name").isNotBlank()) " · ${str(c, "client_name")}" else ""),
                color = if (priority) Color(0xFFB91C1C) else teal, onClick = { onCase(c.getInt("id")) },
            )
        }
    }
}
