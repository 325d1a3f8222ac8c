/*
 * Builds the three top-level app screens: the staff portal, the client app and the public page.
 * The staff and client screens keep a stack of (name, value) pairs. Its last entry, when there is
 * one, replaces the tab content and names the top bar. Menu items, tab callbacks and the CalNav
 * callbacks push entries, and Back pops them. Each page branch casts the value to the type its
 * opener pushed, so a new opener must push the same type. The private pages load through
 * rememberLoader and show their results with LoadBox.
 */
package com.cyvatro.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The order must match the tab indices in StaffHome's when and the icon list beside the navigation
 * bar.
 */
private val TABS = listOf("Today", "Board", "Calendar", "Tasks", "Cases")

/** Staff portal: five tabs, and pages opened over them by name (with a value for details). */
@Composable
fun StaffHome(onSignOut: () -> Unit) {
    var tab by remember { mutableStateOf(0) }
    // Opened pages, newest last: "Case" carries an Int id, "Task", "Appointment" and "Enquiry"
    // carry a JSONObject, "Day" carries a day string, and menu pages carry null.
    val pages = remember { mutableStateListOf<Pair<String, Any?>>() }
    // The trailing Unit makes the lambda fit the (String, Any?) -> Unit parameters it is passed
    // to.
    val open = { name: String, value: Any? -> pages.add(name to value); Unit }
    // It is remembered once, so the calendar callbacks keep pushing onto this same stack across
    // recompositions.
    val nav = remember { CalNav({ open("Case", it) }, { open("Task", it) }, { open("Appointment", it) }, { open("Website enquiries", null) }) }
    // Clearing the stack first means a tab jump from the dashboard shows the tab itself, not a
    // page left over it.
    val onTab = { i: Int -> pages.clear(); tab = i }
    // Back is only taken over while a page is open; with an empty stack it falls through to the
    // system.
    BackHandler(pages.isNotEmpty()) { pages.removeAt(pages.lastIndex) }
    val page = pages.lastOrNull()
    Column(Modifier.fillMaxSize().background(soft)) {
        // The back button appears only over a page. Each menu entry pushes a page whose name
        // matches a branch below, and Sign out calls straight out.
        TopBar(page?.first ?: "Office · " + Session.name, if (page != null) {{ pages.removeAt(pages.lastIndex) }} else null,
            listOf("Appointments", "Website enquiries", "Notifications", "Import cases", "Theme").map { it to { open(it, null) } } +
                ("Sign out" to onSignOut))
        // The weight gives this box all the height left between the top bar and the navigation
        // bar.
        Box(Modifier.weight(1f)) {
            when (page?.first) {
                null -> when (tab) {
                    0 -> TodayScreen(nav, onTab, open)
                    1 -> BoardScreen()
                    2 -> CalendarScreen(nav)
                    3 -> TasksScreen { open("Task", it) }
                    else -> CasesScreen("staff/cases", true) { open("Case", it) }
                }
                "Case" -> CaseScreen("staff/cases", page.second as Int) { open("Task", it) }
                "Task" -> TaskScreen(page.second as JSONObject)
                "Appointment" -> Details(page.second as JSONObject, "title", "Person" to "person_name", "Client" to "client_name",
                    "Mobile" to "mobile", "Date" to "appointment_date", "Time" to "appointment_time", "Details" to "details")
                "Enquiry" -> Details(page.second as JSONObject, "name", "Kind" to "kind", "Phone" to "phone", "E-mail" to "email",
                    "Subject" to "subject", "Message" to "message", "Date" to "created_at")
                "Day" -> Scroll {
                    // Keying the loader on the day reloads when another day is opened, and sending
                    // the same day as from and to asks for that day alone.
                    val day = page.second as String
                    val loader = rememberLoader(day) { Api.get("staff/calendar", mapOf("from" to day, "to" to day)) }
                    Text(nice(day), fontWeight = FontWeight.Bold)
                    // The empty text shows only when items is present and has no entries.
                    LoadBox(loader, "Nothing on this day.", { it.optJSONArray("items")?.length() == 0 }) { d ->
                        d.getJSONArray("items").objects().forEach { AgendaRow(it, nav) }
                    }
                }
                "Appointments" -> Scroll {
                    val loader = rememberLoader { Api.get("staff/appointments") }
                    LoadBox(loader, "No appointments.", { it.getJSONArray("appointments").length() == 0 }) {
                        // AppointmentsList is handed the whole response, not just its array.
                        AppointmentsList { open("Appointment", it) }.Content(it)
                    }
                }
                "Website enquiries" -> Scroll {
                    val loader = rememberLoader { Api.get("staff/enquiries") }
                    LoadBox(loader, "No enquiries.", { it.getJSONArray("enquiries").length() == 0 }) {
                        with(EnquiriesSection(it.getJSONArray("enquiries").objects()) { e -> open("Enquiry", e) }) { Content() }
                    }
                }
                "Notifications" -> NotificationsScreen()
                "Import cases" -> ImportCasesScreen()
                else -> ThemeScreen()
            }
        }
        // The bar is shown only on the tabs, so its direct tab change never needs to clear the
        // stack.
        if (page == null) NavigationBar {
            TABS.forEachIndexed { i, label ->
                NavigationBarItem(tab == i, { tab = i }, icon = { Text(listOf("🏠", "🎤", "📆", "☑", "📁")[i]) }, label = { Text(label) })
            }
        }
    }
}

/** Client app: the signed-in client's own cases, their details, the theme page and sign-out. */
@Composable
fun ClientHome(onSignOut: () -> Unit) {
    // The client stack only ever holds "Case" with an Int id or "Theme" with null.
    val pages = remember { mutableStateListOf<Pair<String, Any?>>() }
    BackHandler(pages.isNotEmpty()) { pages.removeAt(pages.lastIndex) }
    val page = pages.lastOrNull()
    Column(Modifier.fillMaxSize().background(soft)) {
        // With no page open, the title is just the signed-in name.
        TopBar(page?.first ?: Session.name, if (page != null) {{ pages.removeAt(pages.lastIndex) }} else null,
            listOf("Theme" to { pages.add("Theme" to null); Unit }, "Sign out" to onSignOut))
        // Any name other than "Case" falls to the theme page. Case details get an empty task
        // callback, so clients cannot open tasks.
        when (page?.first) {
            null -> CasesScreen("my/cases", false) { pages.add("Case" to it) }
            "Case" -> CaseScreen("my/cases", page.second as Int) { }
            else -> ThemeScreen()
        }
    }
}

/** The chambers' public page for visitors, with the way back to sign-in. */
@Composable
fun PublicHome(onBack: () -> Unit) {
    // Fixed text only: nothing is loaded and no session is needed.
    Scroll {
        Text("Eastfield Law Chambers", color = navy, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Advocates & legal consultants · Kolkata", color = muted)
        Spacer(Modifier.height(12.dp))
        Item("Civil and property", "Suits, partition, title and tenancy disputes")
        Item("Criminal", "Bail, trial and appeals")
        Item("Family and matrimonial", "Divorce, custody and maintenance")
        Item("Consumer and service", "Claims before forums and tribunals")
        Spacer(Modifier.height(12.dp))
        Text("Clients sign in with their e-mail to follow their cases and hearing dates.", color = muted)
        Button(onBack, Modifier.padding(top = 12.dp), colors = ButtonDefaults.buttonColors(containerColor = navy)) { Text("‹ Back to sign-in") }
    }
}

@Composable
private fun TopBar(title: String, onBack: (() -> Unit)?, menu: List<Pair<String, () -> Unit>>) {
    // Holds whether the dropdown is showing; tapping outside it or picking an entry sets it back
    // to false.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().background(navy).padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The spacer stands in for the back button so the title keeps a left margin.
        if (onBack != null) TextButton(onBack) { Text("‹ Back", color = Color.White) } else Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        Box {
            TextButton({ open = true }) { Text("☰ Menu", color = gold) }
            DropdownMenu(open, { open = false }) {
                // The menu closes before the action runs, so a pushed page does not open under a
                // visible menu.
                menu.forEach { (label, go) -> DropdownMenuItem({ Text(label) }, { open = false; go() }) }
            }
        }
    }
}

/** A page that scrolls, with the pages' padding. */
@Composable
internal fun Scroll(content: @Composable ColumnScope.() -> Unit) {
    // The padding comes after verticalScroll, so it scrolls with the content instead of framing
    // the viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) { content() }
}

/** Label and value rows of one item; blank values are left out. */
@Composable
private fun Details(o: JSONObject, titleKey: String, vararg rows: Pair<String, String>) {
    Scroll {
        Text(str(o, titleKey), color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Keys ending in "date", and created_at, go through nice, so "due_date" is formatted while
        // "appointment_time" is shown raw. Text that nice cannot parse comes back as it was, and
        // rows left blank after this are dropped.
        rows.map { (l, k) -> l to if (k.endsWith("date") || k == "created_at") nice(str(o, k)) else str(o, k) }
            .filter { it.second.isNotBlank() }.forEach { (l, v) ->
                Row(Modifier.padding(vertical = 3.dp)) {
                    Text(l, color = muted, modifier = Modifier.width(110.dp)); Text(v)
                }
            }
    }
}

/** The staff dashboard: the six counts, tasks due, appointments, enquiries and what is pending. */
@Composable
private fun TodayScreen(nav: CalNav, onTab: (Int) -> Unit, open: (String, Any?) -> Unit) {
    val onPage = { name: String -> open(name, null) }
    // Locale.US keeps the digits ASCII, matching the yyyy-MM-dd form the server uses; both days
    // are taken in the device's time zone.
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val today = fmt.format(Calendar.getInstance().time)
    // Adding one to DAY_OF_YEAR lets Calendar roll over month and year ends.
    val tmr = fmt.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time)
    // The loader has no key, so it loads once per visit to this tab.
    val loader = rememberLoader { Api.get("staff/today") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        LoadBox(loader) { d ->
            TodayContent(d, { open("Day", it) }, today, tmr, onTab, onPage)
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Heading("TASKS DUE", Modifier.weight(1f)); TodayTabButton(onTab)
                }
                // A missing due_tasks array is treated as an empty list.
                val due = d.optJSONArray("due_tasks")?.objects().orEmpty()
                if (due.isEmpty()) Text("No task due.", color = muted)
                // The section is still composed when the list is empty, below the "No task due."
                // line.
                with(DueTasksSection(due, today, nav.onTask)) { Content() }
                Heading("APPOINTMENTS")
                AppointmentsList(nav.onAppt).Content(d)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Heading("NEW ENQUIRIES", Modifier.weight(1f)); WebsiteEnquiriesButton(onPage).Content()
                }
                // A missing enquiries array gives an empty section; a tapped row opens an
                // "Enquiry" page.
                with(EnquiriesSection(d.optJSONArray("enquiries")?.objects().orEmpty()) { open("Enquiry", it) }) { Content() }
                Heading("PENDING")
                PendingList(nav, 12)
            }
        }
    }
}

@Composable
private fun Heading(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(top = 12.dp, bottom = 2.dp), color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/** A case list: every case for staff (with the client's name), a client's own cases otherwise. */
@Composable
private fun CasesScreen(path: String, staff: Boolean, onCase: (Int) -> Unit) {
    // The loader has no key, so it loads once while this screen stays composed.
    val loader = rememberLoader { Api.get(path) }
    Scroll {
        LoadBox(loader, "No cases yet.", { it.getJSONArray("cases").length() == 0 }) {
            // The staff flag picks the list that also shows the client's name.
            if (staff) CaseListWithClient(onCase).Content(it) else CaseList(onCase).Content(it)
        }
    }
}

@Composable
private fun CaseScreen(path: String, id: Int, onTask: (JSONObject) -> Unit) {
    // Keyed on id, so opening another case reloads; the id goes out as the query parameter id.
    val loader = rememberLoader(id) { Api.get(path, mapOf("id" to id)) }
    // The content holder is rebuilt only when the id changes, so it keeps its state across reloads
    // of the same case.
    val content = remember(id) { CaseDetailContent(id, onTask) }
    LoadBox(loader) { content(it) }
}

/** Sends a case's priority flag; the chip follows only when the server takes it. */
suspend fun setCasePriority(id: Int, v: Boolean, priority: MutableState<Boolean>) {
    try {
        // The chip is set only after the server accepts the post; on an ApiException it keeps its
        // old value and nothing is shown.
        Api.post("staff/cases", mapOf("do" to "priority", "id" to id, "priority" to v))
        priority.value = v
    } catch (_: ApiException) { }
}

/** One task's details, where it is marked done or reopened. */
@Composable
private fun TaskScreen(t: JSONObject) {
    val scope = rememberCoroutineScope()
    // The flag starts from the loaded status and is then kept only on screen; the JSONObject
    // itself is never updated.
    var done by remember { mutableStateOf(str(t, "status") == "completed") }
    val msg = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // A copy is made through toString so that putting the readable status does not alter
            // the object held on the page stack.
            Details(JSONObject(t.toString()).put("status", if (done) "Done" else "Open"), "title", "Case" to "case_number",
                "Due" to "due_date", "For" to "assigned_names", "Priority" to "priority", "Status" to "status", "Notes" to "content")
        }
        msg.value?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = Color(0xFFB91C1C)) }
        Button({
            // The message is cleared first, and done flips only if it is still null after
            // markTaskDone returns, so a message set there keeps the current state.
            scope.launch { msg.value = null; markTaskDone(done, t, msg); if (msg.value == null) done = !done }
        }, Modifier.padding(12.dp), colors = ButtonDefaults.buttonColors(containerColor = teal)) {
            Text(if (done) "Reopen task" else "Mark done")
        }
    }
}

/** The staff notifications: open a link or the reader, delete (the row comes back if that fails). */
@Composable
private fun NotificationsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val reading = remember { mutableStateOf<JSONObject?>(null) }
    // Ids deleted on this screen are hidden at once and left out of the list shown.
    val gone = remember { mutableStateListOf<Int>() }
    val loader = rememberLoader { Api.get("staff/notifications") }
    // When no app can open the link, the ActivityNotFoundException is dropped and nothing happens.
    val go = { link: String ->
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (_: ActivityNotFoundException) { }
    }
    Column(Modifier.padding(horizontal = 12.dp)) {
        // all is true for an empty array too, so the empty text covers both no notifications and
        // all of them hidden.
        LoadBox(loader, "No notifications.", { d -> d.getJSONArray("notifications").objects().all { it.optInt("id") in gone } }) { d ->
            val items = d.getJSONArray("notifications").objects().filter { it.optInt("id") !in gone }
            LazyColumn {
                // Rows are keyed by id, so hiding one row keeps the state of the others.
                items(items.size, { items[it].optInt("id") }) { NotificationItemContent(items, it, scope, go, reading, gone) }
            }
        }
    }
    // The reader is open while reading holds a notification; both Close and dismissing clear it.
    reading.value?.let { n ->
        AlertDialog({ reading.value = null }, { TextButton({ reading.value = null }) { Text("Close") } },
            title = { Text(str(n, "title")) }, text = { Text(str(n, "message")) })
    }
}

/** Lists Brand.all; picking one recolours the app and switches the launcher icon. */
@Composable
private fun ThemeScreen() {
    val ctx = LocalContext.current
    Scroll {
        Brand.all.forEach { look ->
            Item((if (look == Brand.current) "✓ " else "") + look.label, look.note, null, look.primary) { Brand.choose(ctx, look) }
        }
    }
}
