/*
 * Renders the staff calendar: a pending list split into labelled groups, and a day, month or year
 * calendar loaded from the API for the visible date range. CalendarScreen holds three pieces of
 * Compose state: the view mode, the anchor date cur and the selected day picked. From these it
 * works out a from/to range, and that range keys the loader, so a new range triggers a new fetch.
 * Returned items are grouped by their "date" string and shown as agenda rows, per-month counts or
 * a month grid. Tapping a row goes through openItem, which maps the item type to a CalNav
 * callback.
 */
package com.cyvatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Type keys shared by the legend, grid dots and agenda rows; an unknown type falls back to Navy in
 * rows and Gold in grid dots.
 */
val CalColors = mapOf(
    "hearing" to Color(0xFF0F766E), "task" to Color(0xFFB45309),
    "appointment" to Color(0xFF7C3AED), "enquiry" to Color(0xFFC19A4B)
)
val CalIcons = mapOf("hearing" to "⚖", "task" to "☑", "appointment" to "📅", "enquiry" to "✉")

/**
 * Every date key in this file comes from this yyyy-MM-dd formatter, so item "date" strings only
 * match a day when they use the same form.
 */
private val ymd = SimpleDateFormat("yyyy-MM-dd", Locale.US)

/**
 * Hearings open by case id. Tasks and appointments get a new JSONObject that copies date, time and
 * sub into due_date/content or appointment_date/appointment_time/details. A true "priority"
 * becomes "high", otherwise "normal". Any other type, enquiry included, opens the enquiries list.
 */
fun openItem(it: JSONObject, nav: CalNav) = when (str(it, "type")) {
    "hearing" -> nav.onCase(it.optInt("id"))
    "task" -> nav.onTask(JSONObject().put("id", it.optInt("id")).put("title", str(it, "title"))
        .put("due_date", str(it, "date")).put("content", str(it, "sub"))
        .put("priority", if (it.optBoolean("priority")) "high" else "normal"))
    "appointment" -> nav.onAppt(JSONObject().put("id", it.optInt("id")).put("title", str(it, "title"))
        .put("appointment_date", str(it, "date")).put("appointment_time", str(it, "time"))
        .put("details", str(it, "sub")))
    else -> nav.onEnquiries()
}

@Composable
fun AgendaRow(it: JSONObject, nav: CalNav, showDate: Boolean = false) {
    val t = str(it, "type"); val color = CalColors[t] ?: Navy
    // A priority item shows a star instead of its type icon; an unknown type leaves just the
    // trailing space.
    val icon = if (it.optBoolean("priority")) "★ " else (CalIcons[t] ?: "") + " "
    // The subtitle joins the date (only when showDate is set), time and sub with " · ", dropping
    // blank parts; e.g. time "10:00" with an empty sub gives "10:00".
    Item(icon + str(it, "title"),
        listOf(if (showDate && str(it, "date").isNotBlank()) nice(str(it, "date")) else "",
            str(it, "time"), str(it, "sub")).filter { x -> x.isNotBlank() }.joinToString(" · "),
        null, color) { openItem(it, nav) }
}

@Composable
fun PendingList(nav: CalNav, limit: Int = 100) {
    val loader = rememberLoader { Api.get("staff/pending") }
    // Only a present, zero-length groups array counts as empty; a missing array gives null, which
    // is not equal to 0.
    LoadBox(loader, "Nothing pending. 🎉", isEmpty = { it.optJSONArray("groups")?.length() == 0 }) { d ->
        Column {
            // shown adds each group's full size, not the number drawn. With limit 5 and groups of
            // 3 and 4, the second header still says 4, only 2 rows are drawn, shown becomes 7 and
            // the loop stops.
            var shown = 0
            for (g in d.getJSONArray("groups").objects()) {
                if (shown >= limit) break
                val items = g.optJSONArray("items")?.objects() ?: emptyList()
                Text(str(g, "label").uppercase() + "  ·  ${items.size}",
                    color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
                // Dates appear only in rows of the "Next 7 days" and "Overdue" groups.
                for (it in items.take(limit - shown)) AgendaRow(it, nav, str(g, "label") == "Next 7 days" || str(g, "label") == "Overdue")
                shown += items.size
            }
        }
    }
}

@Composable
fun CalendarScreen(nav: CalNav) {
    // view is one of "day", "month" or "year"; cur anchors the fetched range; picked is the
    // selected yyyy-MM-dd day.
    var view by remember { mutableStateOf("month") }
    var cur by remember { mutableStateOf(Calendar.getInstance()) }
    var picked by remember { mutableStateOf(ymd.format(Calendar.getInstance().time)) }
    // Keyed on timeInMillis because cur is always replaced, never mutated. Clones leave cur
    // untouched. Year gives Jan 1 to Dec 31; day gives from == to; month gives first to last day,
    // e.g. Feb 2024 gives 2024-02-01..2024-02-29.
    val (from, to) = remember(view, cur.timeInMillis) {
        val a = cur.clone() as Calendar; val b = cur.clone() as Calendar
        when (view) {
            "year" -> { a.set(Calendar.DAY_OF_YEAR, 1); b.set(Calendar.MONTH, 11); b.set(Calendar.DAY_OF_MONTH, 31) }
            "day" -> {}
            else -> { a.set(Calendar.DAY_OF_MONTH, 1); b.set(Calendar.DAY_OF_MONTH, b.getActualMaximum(Calendar.DAY_OF_MONTH)) }
        }
        ymd.format(a.time) to ymd.format(b.time)
    }
    // The key is the range string, so switching views refetches only when the range actually
    // changes.
    val loader = rememberLoader(from + "|" + to) { Api.get("staff/calendar", mapOf("from" to from, "to" to to)) }
    val header = when (view) {
        "year" -> SimpleDateFormat("yyyy", Locale.US).format(cur.time)
        "day" -> SimpleDateFormat("EEE, d MMM yyyy", Locale.US).format(cur.time)
        else -> SimpleDateFormat("MMMM yyyy", Locale.US).format(cur.time)
    }
    // Calendar.add clamps the day, so Jan 31 plus one month becomes the last day of February.
    fun shift(n: Int) {
        val c = cur.clone() as Calendar
        c.add(when (view) { "year" -> Calendar.YEAR; "day" -> Calendar.DAY_OF_MONTH; else -> Calendar.MONTH }, n)
        // In day and month view, picked follows cur, so the list under the month grid shows a day of
        // the range just fetched and the grid highlights the same day after switching back.
        cur = c; if (view != "year") picked = ymd.format(c.time)
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            for ((k, l) in listOf("day" to "Day", "month" to "Month", "year" to "Year"))
                FilterChip(view == k, {
                    view = k
                    // Entering day view moves cur to the picked day, so it shows the day last
                    // chosen in the grid.
                    if (k == "day") cur = Calendar.getInstance().also { it.time = ymd.parse(picked)!! }
                }, { Text(l) }, modifier = Modifier.padding(end = 6.dp))
            Spacer(Modifier.weight(1f))
            // Today resets both the anchor and the selection, so the grid and its list agree
            // again.
            TextButton({ cur = Calendar.getInstance(); picked = ymd.format(cur.time) }) { Text("Today") }
        }
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ shift(-1) }, Modifier.size(40.dp), contentPadding = PaddingValues(0.dp)) { Text("‹") }
            Text(header, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 17.sp, textAlign = TextAlign.Center)
            OutlinedButton({ shift(1) }, Modifier.size(40.dp), contentPadding = PaddingValues(0.dp)) { Text("›") }
        }
        Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
            // The legend leaves out enquiries, although their dots can still appear in the grid.
            for ((t, c) in CalColors.filterKeys { it != "enquiry" }) {
                Box(Modifier.padding(top = 5.dp).size(8.dp).background(c, CircleShape))
                Text(" ${t.replaceFirstChar { it.uppercase() }}   ", color = Muted, fontSize = 11.sp)
            }
        }
        LoadBox(loader) { d ->
            val byDate = d.optJSONArray("items")?.objects().orEmpty().groupBy { str(it, "date") }
            when (view) {
                "day" -> {
                    // Day view looks up cur's own date rather than picked.
                    val list = byDate[ymd.format(cur.time)].orEmpty()
                    if (list.isEmpty()) Text("Nothing on this day.", color = Muted)
                    list.forEach { AgendaRow(it, nav) }
                }
                "year" -> {
                    val agenda = d.optJSONArray("items")?.objects().orEmpty()
                    Column {
                        for (m in 0 until 12) {
                            // Each month's row uses a clone of cur set to day 1 of month m.
                            // Tapping it makes that clone the anchor and opens month view; picked
                            // stays unchanged.
                            val c = cur.clone() as Calendar; c.set(Calendar.MONTH, m); c.set(Calendar.DAY_OF_MONTH, 1)
                            val key = SimpleDateFormat("yyyy-MM", Locale.US).format(c.time)
                            val inMonth = agenda.filter { str(it, "date").startsWith(key) }
                            val counts = inMonth.groupingBy { str(it, "type") }.eachCount()
                            val summary = if (inMonth.isEmpty()) "Nothing"
                                else counts.entries.joinToString(" · ") { (t, n) -> "$n $t" + (if (n > 1) "s" else "") }
                            Item(SimpleDateFormat("MMMM", Locale.US).format(c.time), summary, "${inMonth.size}",
                                if (inMonth.isEmpty()) Muted else Teal) { cur = c; view = "month" }
                        }
                    }
                }
                else -> {
                    // Taps in the grid only change picked; the range and fetch stay the same.
                    MonthGrid(cur, byDate, picked) { picked = it }
                    Spacer(Modifier.height(10.dp))
                    Text(SimpleDateFormat("EEEE, d MMMM", Locale.US).format(ymd.parse(picked)!!),
                        fontWeight = FontWeight.Bold)
                    val list = byDate[picked].orEmpty()
                    if (list.isEmpty()) Text("Nothing on this day.", color = Muted, fontSize = 13.sp)
                    list.forEach { AgendaRow(it, nav) }
                }
            }
        }
    }
}

@Composable
private fun MonthGrid(cur: Calendar, byDate: Map<String, List<JSONObject>>, picked: String, onPick: (String) -> Unit) {
    val first = cur.clone() as Calendar; first.set(Calendar.DAY_OF_MONTH, 1)
    // DAY_OF_WEEK runs Sunday=1..Saturday=7, so +5 mod 7 maps Monday (2) to 0 and Sunday (1) to 6.
    val startDow = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 // Monday=0
    val days = first.getActualMaximum(Calendar.DAY_OF_MONTH)
    val today = ymd.format(Calendar.getInstance().time)
    Row(verticalAlignment = Alignment.Top) {
        listOf("M", "T", "W", "T", "F", "S", "S").forEach {
            Text(it, Modifier.weight(1f), color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
    // Zeros pad the week before day 1. The last chunk is padded to 7 with zeros, and zeros render
    // as blank spacers.
    val cells = List(startDow) { 0 } + (1..days).toList()
    cells.chunked(7).forEach { row ->
        Row(verticalAlignment = Alignment.Top) {
            (row + List(7 - row.size) { 0 }).forEach { d ->
                if (d == 0) Spacer(Modifier.weight(1f).height(48.dp))
                else {
                    // Builds the same yyyy-MM-dd form as ymd from the month's prefix plus a
                    // two-digit day, e.g. "2024-03-" + "07".
                    val key = SimpleDateFormat("yyyy-MM-", Locale.US).format(first.time) + d.toString().padStart(2, '0')
                    val its = byDate[key].orEmpty()
                    val isSel = key == picked
                    // Today takes priority over the selection: it gets a navy background and white
                    // text, and the border is drawn only for a selected day that is not today.
                    val bg = when { key == today -> Navy; isSel -> Color(0xFFE0F2FE); else -> Color.Transparent }
                    Column(
                        Modifier.weight(1f).height(48.dp).padding(2.dp)
                            .background(bg, RoundedCornerShape(10.dp))
                            .then(if (isSel && key != today) Modifier.border(1.dp, Color(0xFF0A6FB0), RoundedCornerShape(10.dp)) else Modifier)
                            .clickable { onPick(key) },
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
                    ) {
                        Text(d.toString(), color = if (key == today) Color.White else Navy,
                            fontSize = 14.sp, fontWeight = if (its.isNotEmpty()) FontWeight.Bold else FontWeight.Normal)
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                            // At most three dots, one per distinct type, in the order the items
                            // arrived.
                            its.map { str(it, "type") }.distinct().take(3).forEach { t ->
                                Box(Modifier.size(5.dp).background(CalColors[t] ?: Gold, CircleShape))
                            }
                        }
                    }
                }
            }
        }
    }
}
