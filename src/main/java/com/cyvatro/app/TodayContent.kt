/*
 * Lays out six counters from one JSON object in a three-row grid, two per row. Each click is
 * routed through one of three callbacks: a date string, a tab index or a page name.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun TodayContent(d: JSONObject, onDate: (String) -> Unit, today: String, tmr: String, onTab: (Int) -> Unit, onPage: (String) -> Unit) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row {
            // optInt gives 0 when a key is missing or not numeric, so an absent field shows as
            // zero instead of throwing.
            Stat("Hearings today", d.optInt("hearings_today"), Modifier.weight(1f).padding(4.dp), teal) { onDate(today) }
            Stat("Hearings tomorrow", d.optInt("hearings_tomorrow"), Modifier.weight(1f).padding(4.dp)) { onDate(tmr) }
        }
        Row {
            // Index 3 is the same tab that TodayTabButton opens.
            Stat("Tasks due", d.optInt("tasks_due"), Modifier.weight(1f).padding(4.dp), Color(0xFFB45309)) { onTab(3) }
            Stat("Appointments today", d.optInt("appointments_today"), Modifier.weight(1f).padding(4.dp)) { onPage("Appointments") }
        }
        Row {
            Stat("New enquiries", d.optInt("new_enquiries"), Modifier.weight(1f).padding(4.dp), gold) { onPage("Website enquiries") }
            Stat("Unread alerts", d.optInt("unread"), Modifier.weight(1f).padding(4.dp)) { onPage("Notifications") }
        }
    }
}
