/*
 * Lists every case as a row; tapping one passes its integer id to onCase.
 */
package com.cyvatro.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

class CaseList(
    private val onCase: (Int) -> Unit,
) {
    @Composable
    fun Content(d: JSONObject) {
        objects(d.getJSONArray("cases")).forEach { c ->
            val priority = c.optBoolean("priority")
            // Priority cases, with a missing flag counting as false, get a star prefix and red
            // colour.
            Item((if (priority) "★ " else "") + str(c, "case_number"), caseLine(c),
                color = if (priority) Color(0xFFB91C1C) else navy, onClick = { onCase(c.getInt("id")) })
        }
    }
}
