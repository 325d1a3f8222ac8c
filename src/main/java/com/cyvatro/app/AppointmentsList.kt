/*
 * Lists appointments from a JSON payload as tappable rows, handing the tapped appointment object
 * to onAppt.
 */
package com.cyvatro.app

import androidx.compose.runtime.Composable
import org.json.JSONObject

class AppointmentsList(
    private val onAppt: (JSONObject) -> Unit,
) {
    @Composable
    fun Content(d: JSONObject) {
        // Throws if "appointments" is absent; only the first eight, in array order, are shown.
        objects(d.getJSONArray("appointments")).take(8).forEach { a ->
            Item(str(a, "title"), listOf(str(a, "person_name").ifBlank { str(a, "client_name") }, str(a, "mobile")).filter { it.isNotBlank() }.joinToString(" · "),
                nice(str(a, "appointment_date")) + " " + str(a, "appointment_time").take(5),
                gold, onClick = { onAppt(a) })
        }
    }
}
