// STAND-IN: a small working replacement for the chambers' office server, which cannot be had here.
// It serves the paths the app calls, on the JDK's com.sun.net.httpserver with org.json, keeping its
// data in memory, loaded from seed.json beside it (dates there are days from today). Sign-in codes
// are "e-mailed" by printing them on the console. Run alone:  see README ("The office stand-in").
package office

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** An error the caller sees as HTTP [status] with {"error": message}. */
class Refused(val status: Int, message: String) : Exception(message)

class Office(seed: File = File("stubs/office/seed.json")) {
    val today: LocalDate = LocalDate.now()
    private val data = JSONObject(seed.readText())
    private fun list(name: String): MutableList<JSONObject> = data.getJSONArray(name).let { a -> MutableList(a.length()) { a.getJSONObject(it) } }
    val staff = list("staff")
    val clients = list("clients")
    val cases = list("cases")
    val tasks = list("tasks")
    val appointments = list("appointments")
    val enquiries = list("enquiries")
    val notifications = list("notifications")
    /** What was posted to crash. */
    val crashes = mutableListOf<JSONObject>()
    /** The last sign-in code "e-mailed", for in-process tests. */
    @Volatile var lastCode = ""
    private val tickets = mutableMapOf<String, Triple<JSONObject, String, LocalDateTime>>()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val random = SecureRandom()
    private var nextId = 100
    private val board = Board(this)
    private lateinit var server: HttpServer
    val port get() = server.address.port

    init {
        fun day(o: JSONObject, k: String, to: String) { if (o.has(k)) o.put(to, today.plusDays(o.getLong(k)).toString()) }
        cases.forEach { c -> c.getJSONArray("hearings").let { h -> for (i in 0 until h.length()) day(h.getJSONObject(i), "day", "hearing_date") } }
        tasks.forEach { day(it, "due", "due_date") }
        appointments.forEach { day(it, "day", "appointment_date") }
        enquiries.forEach { day(it, "day", "created_at") }
        notifications.forEach { n ->
            n.put("created_at", today.plusDays(n.getLong("day")).toString() + " " + n.getString("time"))
            n.put("read_at", if (n.getBoolean("read")) n.getString("created_at") else JSONObject.NULL)
        }
    }

    fun start(port: Int = 0): Office {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "office").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val p = JSONObject()
            ex.requestURI.rawQuery?.split("&")?.filter { "=" in it }?.forEach {
                p.put(URLDecoder.decode(it.substringBefore("="), "UTF-8"), URLDecoder.decode(it.substringAfter("="), "UTF-8"))
            }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (body.isNotBlank()) JSONObject(body).let { b -> b.keys().forEach { p.put(it, b.get(it)) } }
            val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            synchronized(this) { 200 to route(ex.requestMethod, ex.requestURI.path.trim('/'), p, user) }
        } catch (e: Refused) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "The office server could not read that request.")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, p: JSONObject, user: JSONObject?): JSONObject {
        val post = method == "POST"
        when (path) {
            "auth/start" -> return authStart(p)
            "auth/password" -> return authPassword(p)
            "auth/verify" -> return authVerify(p)
            "crash" -> { crashes.add(p); println("[office] crash report from ${p.optString("device")}:\n${p.optString("trace")}"); return ok() }
        }
        if (path.startsWith("my/")) {
            if (user?.optString("kind") != "client") throw Refused(401, "Please sign in again.")
            val mine = cases.filter { it.optInt("client_id") == user.getInt("id") }
            if (path != "my/cases") throw Refused(404, "Not found.")
            if (p.has("id")) return JSONObject().put("case", caseDetail(mine.firstOrNull { it.getInt("id") == p.getInt("id") } ?: throw Refused(404, "No such case.")))
            return JSONObject().put("cases", JSONArray(mine.map(::caseRow)))
        }
        if (user?.optString("kind") != "staff") throw Refused(401, "Please sign in as staff.")
        return when (path) {
            "staff/today" -> today()
            "staff/pending" -> pending()
            "staff/calendar" -> JSONObject().put("items", JSONArray(agenda(LocalDate.parse(p.getString("from")), LocalDate.parse(p.getString("to")))))
            "staff/tasks" -> if (post) taskAction(p) else JSONObject().put("tasks", JSONArray(
                tasks.filter { (it.getString("status") == "completed") == (p.optString("show") == "done") }.sortedBy { it.optString("due_date", "9999") }.map(::taskRow)))
            "staff/cases" -> when {
                post && p.optString("do") == "priority" -> { find(cases, p).put("priority", p.getBoolean("priority")); ok() }
                p.has("id") -> JSONObject().put("case", caseDetail(find(cases, p)))
                else -> JSONObject().put("cases", JSONArray(cases.map(::caseRow)))
            }
            "staff/appointments" -> JSONObject().put("appointments", JSONArray(appointments.sortedBy { it.getString("appointment_date") + it.optString("appointment_time") }.map(::apptRow)))
            "staff/enquiries" -> JSONObject().put("enquiries", JSONArray(enquiries.sortedByDescending { it.getString("created_at") }))
            "staff/notifications" -> if (post && p.optString("do") == "delete") {
                if (!notifications.remove(find(notifications, p))) throw Refused(404, "That notification is gone.")
                ok()
            } else JSONObject().put("notifications", JSONArray(notifications.sortedByDescending { it.getInt("id") }))
            "staff/board" -> board.handle(p)
            "staff/mycases-import" -> importCases(p.optString("file"), p.has("check"))
            else -> throw Refused(404, "Not found.")
        }
    }

    // ----- sign-in ------------------------------------------------------------------------------
    private fun authStart(p: JSONObject): JSONObject {
        val login = p.optString("login").trim()
        if (staff.any { it.getString("username").equals(login, true) }) return JSONObject().put("next", "password")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(login)) throw Refused(400, "Enter your e-mail, or your staff username.")
        var client = clients.firstOrNull { it.getString("email").equals(login, true) }
        if (client == null) {
            val name = p.optString("name").trim(); val mobile = p.optString("mobile").trim()
            if (name.isEmpty() || mobile.isEmpty()) return JSONObject().put("next", "signup")
            if (!Regex("\\d{10}").matches(mobile)) throw Refused(400, "Enter a 10-digit mobile number.")
            client = JSONObject().put("id", ++nextId).put("name", name).put("email", login).put("mobile", mobile)
            clients.add(client)
        }
        return sendCode(client.put("kind", "client"))
    }

    private fun authPassword(p: JSONObject): JSONObject {
        val s = staff.firstOrNull { it.getString("username").equals(p.optString("login").trim(), true) }
        if (s == null || s.getString("password") != p.optString("password")) throw Refused(401, "Wrong username or password.")
        return sendCode(s.put("kind", "staff"))
    }

    private fun sendCode(user: JSONObject): JSONObject {
        val code = String.format("%06d", random.nextInt(1_000_000))
        val ticket = UUID.randomUUID().toString()
        tickets[ticket] = Triple(user, code, LocalDateTime.now().plusMinutes(10))
        lastCode = code
        println("[office] sign-in code for ${user.getString("email")}: $code")
        val email = user.getString("email")
        return JSONObject().put("next", "code").put("ticket", ticket)
            .put("email", email.take(2) + "***" + email.substring(email.indexOf('@')))
    }

    private fun authVerify(p: JSONObject): JSONObject {
        val (user, code, until) = tickets[p.optString("ticket")] ?: throw Refused(400, "Please start again.")
        if (code != p.optString("code") || LocalDateTime.now().isAfter(until)) throw Refused(400, "That code is wrong or has expired.")
        tickets.remove(p.optString("ticket"))
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return JSONObject().put("token", token).put("user", JSONObject().put("kind", user.getString("kind"))
            .put("name", user.getString("name")).put("email", user.getString("email")))
    }

    // ----- records --------------------------------------------------------------------------------
    private fun ok() = JSONObject().put("ok", true)
    fun newId() = ++nextId
    private fun find(list: List<JSONObject>, p: JSONObject) = list.firstOrNull { it.getInt("id") == p.optInt("id") } ?: throw Refused(404, "Not found.")
    private fun clientName(id: Int) = clients.firstOrNull { it.getInt("id") == id }?.getString("name").orEmpty()
    fun caseByNumber(n: String) = cases.firstOrNull { it.getString("case_number").replace(" ", "").equals(n.replace(" ", ""), true) }
    private fun hearings(c: JSONObject) = c.getJSONArray("hearings").let { h -> List(h.length()) { h.getJSONObject(it) } }.sortedBy { it.getString("hearing_date") }
    private fun nextHearing(c: JSONObject) = hearings(c).firstOrNull { it.getString("hearing_date") >= today.toString() }

    private fun caseRow(c: JSONObject): JSONObject {
        val next = nextHearing(c)
        return JSONObject().put("id", c.getInt("id")).put("case_number", c.getString("case_number"))
            .put("title", c.optString("title")).put("court_name", c.optString("court_name")).put("priority", c.optBoolean("priority"))
            .put("next_hearing_date", next?.getString("hearing_date").orEmpty())
            .put("fixed_for", next?.optString("fixed_for").orEmpty()).put("client_name", clientName(c.optInt("client_id")))
    }

    private fun caseDetail(c: JSONObject): JSONObject {
        val d = caseRow(c)
        listOf("current_stage", "cnr_number", "petitioner", "opposite_party", "judge_name", "acts_sections").forEach { d.put(it, c.optString(it)) }
        d.put("client_mobile", clients.firstOrNull { it.getInt("id") == c.optInt("client_id") }?.optString("mobile").orEmpty())
        d.put("hearings", JSONArray(hearings(c).map { JSONObject(it.toString()).apply { remove("day") } }))
        return d.put("tasks", JSONArray(tasks.filter { it.optInt("case_id") == c.getInt("id") }.map(::taskRow)))
    }

    private fun taskRow(t: JSONObject) = JSONObject().put("id", t.getInt("id")).put("title", t.getString("title"))
        .put("due_date", t.optString("due_date")).put("content", t.optString("content")).put("status", t.getString("status"))
        .put("priority", t.optString("priority", "normal")).put("assigned_names", t.optString("assigned_names"))
        .put("case_number", cases.firstOrNull { it.getInt("id") == t.optInt("case_id") }?.getString("case_number").orEmpty())

    private fun apptRow(a: JSONObject) = JSONObject(a.toString()).put("client_name", clientName(a.optInt("client_id")))

    private fun taskAction(p: JSONObject): JSONObject {
        if (!p.has("do")) {
            val title = p.optString("title").trim()
            if (title.isEmpty()) throw Refused(400, "Give the task a title.")
            val due = p.optString("due_date").trim()
            if (due.isNotEmpty()) runCatching { LocalDate.parse(due) }.getOrElse { throw Refused(400, "The due date is not a date.") }
            val t = addTask(title, due, "", "", null)
            return ok().put("id", t.getInt("id"))
        }
        val t = find(tasks, p)
        when (p.getString("do")) {
            "done" -> t.put("status", "completed")
            "reopen" -> t.put("status", "pending")
            "delete" -> tasks.remove(t)
            else -> throw Refused(400, "Unknown action.")
        }
        return ok()
    }

    fun addTask(title: String, due: String, assigned: String, content: String, caseId: Int?): JSONObject =
        JSONObject().put("id", newId()).put("title", title).put("due_date", due).put("assigned_names", assigned)
            .put("content", content).put("priority", "normal").put("status", "pending").put("case_id", caseId ?: 0).also { tasks.add(it) }

    // ----- dates ----------------------------------------------------------------------------------
    /** Calendar items from..to: hearings, open tasks, appointments and enquiries, as CalendarScreens reads them. */
    fun agenda(from: LocalDate, to: LocalDate): List<JSONObject> {
        fun inRange(d: String) = d.isNotEmpty() && d.take(10) >= from.toString() && d.take(10) <= to.toString()
        fun item(type: String, id: Int, title: String, date: String, time: String, sub: String, priority: Boolean) = JSONObject()
            .put("type", type).put("id", id).put("title", title).put("date", date.take(10)).put("time", time.take(5)).put("sub", sub).put("priority", priority)
        val items = mutableListOf<JSONObject>()
        cases.forEach { c -> hearings(c).filter { inRange(it.getString("hearing_date")) }.forEach { h ->
            items += item("hearing", c.getInt("id"), c.getString("case_number"), h.getString("hearing_date"), "",
                listOf(h.optString("fixed_for"), c.optString("court_name")).filter { it.isNotBlank() }.joinToString(" · "), c.optBoolean("priority"))
        } }
        tasks.filter { it.getString("status") != "completed" && inRange(it.optString("due_date")) }.forEach {
            items += item("task", it.getInt("id"), it.getString("title"), it.getString("due_date"), "", it.optString("content"), it.optString("priority") == "high")
        }
        appointments.filter { inRange(it.getString("appointment_date")) }.forEach {
            items += item("appointment", it.getInt("id"), it.getString("title") + " · " + it.optString("person_name").ifBlank { clientName(it.optInt("client_id")) },
                it.getString("appointment_date"), it.optString("appointment_time"), it.optString("details"), false)
        }
        enquiries.filter { inRange(it.getString("created_at")) }.forEach {
            items += item("enquiry", it.getInt("id"), "Enquiry · " + it.getString("name"), it.getString("created_at"), "", it.optString("kind"), false)
        }
        return items.sortedBy { it.getString("date") + it.getString("time") }
    }

    private fun pending(): JSONObject {
        val overdue = agenda(LocalDate.of(1900, 1, 1), today.minusDays(1)).filter { it.getString("type") == "task" }
        val groups = listOf("Overdue" to overdue, "Today" to agenda(today, today), "Tomorrow" to agenda(today.plusDays(1), today.plusDays(1)),
            "Next 7 days" to agenda(today.plusDays(2), today.plusDays(7)))
        return JSONObject().put("groups", JSONArray(groups.filter { it.second.isNotEmpty() }.map { (label, items) ->
            JSONObject().put("label", label).put("items", JSONArray(items))
        }))
    }

    private fun today(): JSONObject {
        val t = today.toString(); val tmr = today.plusDays(1).toString()
        val due = tasks.filter { it.getString("status") != "completed" && it.optString("due_date").let { d -> d.isNotEmpty() && d <= tmr } }
            .sortedBy { it.getString("due_date") }.map(::taskRow)
        val hearingsOn = { d: String -> cases.sumOf { c -> hearings(c).count { it.getString("hearing_date") == d } } }
        val newEnq = enquiries.filter { it.optString("status") == "new" }
        return JSONObject().put("hearings_today", hearingsOn(t)).put("hearings_tomorrow", hearingsOn(tmr))
            .put("tasks_due", due.size).put("appointments_today", appointments.count { it.getString("appointment_date") == t })
            .put("new_enquiries", newEnq.size).put("unread", notifications.count { it.isNull("read_at") })
            .put("due_tasks", JSONArray(due)).put("enquiries", JSONArray(newEnq))
            .put("appointments", JSONArray(appointments.filter { it.getString("appointment_date") >= t }
                .sortedBy { it.getString("appointment_date") + it.optString("appointment_time") }.map(::apptRow)))
    }

    // ----- import ---------------------------------------------------------------------------------
    /** Rows "case number, title, court, client e-mail, next date"; with check only the plan is answered. */
    private fun importCases(file: String, check: Boolean): JSONObject {
        val add = JSONArray(); val exists = JSONArray(); val bad = JSONArray()
        val seen = mutableSetOf<String>()
        file.lines().forEachIndexed { i, line ->
            if (line.isBlank() || line.lowercase().startsWith("case")) return@forEachIndexed
            val f = line.split(',').map { it.trim() }
            val row = JSONObject().put("line", i + 1).put("case_number", f[0]).put("title", f.getOrElse(1) { "" })
            val date = f.getOrElse(4) { "" }
            when {
                f.size < 3 || !Regex("[A-Za-z.]+ ?\\d+ of \\d{4}").matches(f[0]) -> bad.put(row.put("reason", "Not a case row"))
                date.isNotEmpty() && runCatching { LocalDate.parse(date) }.isFailure -> bad.put(row.put("reason", "Next date is not yyyy-mm-dd"))
                caseByNumber(f[0]) != null || !seen.add(f[0].replace(" ", "").lowercase()) -> exists.put(row)
                else -> add.put(row.put("court_name", f[2]).put("client_email", f.getOrElse(3) { "" }).put("next", date))
            }
        }
        if (add.length() + exists.length() == 0) throw Refused(400, "No case rows could be read from that file.")
        if (check) return JSONObject().put("add", add).put("exists", exists).put("bad", bad)
        for (i in 0 until add.length()) addCase(add.getJSONObject(i).let { r ->
            JSONObject().put("case_number", r.getString("case_number")).put("title", r.getString("title")).put("court_name", r.getString("court_name"))
                .put("client_id", clients.firstOrNull { it.getString("email").equals(r.getString("client_email"), true) }?.getInt("id") ?: 0)
                .put("hearings", JSONArray().apply { if (r.getString("next").isNotEmpty()) put(JSONObject().put("hearing_date", r.getString("next")).put("hearing_status", "fixed")) })
        })
        return ok().put("added", add.length())
    }

    fun addCase(c: JSONObject): JSONObject = c.put("id", newId()).put("priority", false).also { cases.add(it) }
}

/** Runs the stand-in on 127.0.0.1 (port 8080, or the first argument or -Doffice.port) until stopped. */
fun main(args: Array<String>) {
    val office = Office().start((args.firstOrNull() ?: System.getProperty("office.port"))?.toInt() ?: 8080)
    println("[office] stand-in listening on http://127.0.0.1:${office.port}/ (staff: kiran / court-2024; client: arun.sen@example.com)")
    Thread.currentThread().join()
}
