// STAND-IN: the office server's voice board (staff/board), understanding sentences by plain rules:
// item keywords (task, appointment, new case, hearing), dates (today, tomorrow, weekday names,
// "20 March"), times ("5 pm"), people ("with X", "give it to X", "client X") and case numbers
// ("TS 120 of 2024"). It is part of the office stand-in (see Office.kt).
package office

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month
import org.json.JSONArray
import org.json.JSONObject

class Board(private val office: Office) {
    private class Field(val key: String, val label: String, val required: Boolean, val hint: String)

    private val dateHint = "Say a day, like “tomorrow”, “Friday” or “20 March”"
    private val specs = mapOf(
        "task" to listOf(Field("title", "Task", true, "Say what is to be done"), Field("due_date", "Due", true, dateHint),
            Field("assigned_names", "Give to", false, "Say “give it to” and a name"), Field("case_number", "Case", false, "Say a case number, like “TS 120 of 2024”")),
        "appointment" to listOf(Field("person_name", "With", true, "Say “with” and a name"), Field("appointment_date", "Date", true, dateHint),
            Field("appointment_time", "Time", false, "Say a time, like “5 pm”")),
        "case" to listOf(Field("client_name", "Client", true, "Say “client” and a name"), Field("nature", "Nature", true, "Say “nature” and what it is about"),
            Field("police_station", "Police station", false, "Say “police station” and its name"), Field("case_number", "Case no.", false, "Say a case number if it has one")),
        "hearing" to listOf(Field("case_number", "Case", true, "Say a case number, like “TS 120 of 2024”"), Field("hearing_date", "Date", true, dateHint),
            Field("fixed_for", "Fixed for", false, "Say “for” and the purpose")),
    )
    private val keyword = Regex("(?i)\\b(task|appointment|new case|hearing)\\b")
    private val caseNo = Regex("(?i)(?:\\b(?:connected with|in|of|for)\\s+)?\\b([A-Z]{1,5}\\.?\\s?\\d+\\s+of\\s+\\d{4})\\b")
    private val time = Regex("(?i)(?:\\bat\\s+)?\\b(\\d{1,2})(?:[:.](\\d{2}))?\\s*(am|pm)\\b")
    private val months = Month.values().joinToString("|") { it.name.lowercase().take(3) + "[a-z]*" }
    private val date = Regex("(?i)(?:\\b(?:on|by|next)\\s+)?\\b(day after tomorrow|today|tomorrow|monday|tuesday|wednesday|thursday|friday|saturday|sunday" +
        "|\\d{4}-\\d{2}-\\d{2}|\\d{1,2}(?:st|nd|rd|th)?\\s+(?:$months)|(?:$months)\\s+\\d{1,2})\\b")
    private val name = "([A-Z][a-z]+(?:\\s+[A-Z][a-z]+){0,2})"
    private val assignee = Regex("(?i:give it to|assign(?:ed)?(?: it)? to)\\s+$name")
    private val with = Regex("(?i:\\bwith)\\s+$name")
    private val client = Regex("(?i:\\bclient)\\s+$name")
    private val nature = Regex("(?i)\\bnature\\s+([^,.]+)")
    private val station = Regex("(?i)\\bpolice station\\s+([^,.]+)")
    private val purpose = Regex("(?i)\\bfor\\s+([^,.]+)")

    fun handle(p: JSONObject): JSONObject = when (p.optString("do")) {
        "understand" -> understand(p.optString("text"), JSONArray(p.optString("cards", "[]")))
        "card" -> card(p.getString("key"), p.optString("type", "task"), p.optString("said"), JSONObject(p.optString("answers", "{}")))
        "create" -> create(p)
        else -> throw Refused(400, "Unknown board action.")
    }

    private fun understand(text: String, sent: JSONArray): JSONObject {
        val cards = JSONArray()
        for (i in 0 until sent.length()) sent.getJSONObject(i).let {
            cards.put(card(it.getString("key"), it.optString("type", "task"), it.optString("said"), it.optJSONObject("answers") ?: JSONObject()))
        }
        val found = keyword.findAll(text).toList()
        val parts = if (found.isEmpty()) listOf("task" to text) else found.mapIndexed { i, m ->
            val end = found.getOrNull(i + 1)?.range?.first ?: text.length
            m.value.lowercase().removePrefix("new ") to text.substring(if (i == 0) 0 else m.range.first, end)
        }
        val made = parts.filter { it.second.isNotBlank() }.map { (type, said) -> card("c" + office.newId(), type, said.trim(), JSONObject()) }
        made.forEach { cards.put(it) }
        val reply = if (made.isEmpty()) "I did not catch an item." else "I made ${made.size} card${if (made.size > 1) "s" else ""}."
        return JSONObject().put("cards", cards).put("reply", reply)
    }

    /** Reads one card from what was said, for its type, with the answers given field by field on top. */
    private fun card(key: String, type: String, said: String, answers: JSONObject): JSONObject {
        val spec = specs[type] ?: throw Refused(400, "Unknown card type.")
        val heard = read(type, said)
        answers.keys().forEach { k -> answers.optString(k).trim().takeIf { it.isNotEmpty() }?.let { heard[k] = normal(k, it) } }
        val fields = JSONObject(); val preview = JSONArray(); val hints = JSONObject(); val missing = JSONArray()
        for (f in spec) {
            var v = heard[f.key].orEmpty()
            hints.put(f.key, f.hint)
            if (f.key == "case_number" && v.isNotEmpty() && type != "case" && office.caseByNumber(v) == null) {
                hints.put(f.key, "No case $v — say a number the office has"); v = ""
            }
            if (v.isNotEmpty()) fields.put(f.key, v) else if (f.required) missing.put(f.key)
            preview.put(JSONArray().put(f.key).put(f.label).put(v.ifEmpty { "—" }))
        }
        return JSONObject().put("key", key).put("type", type).put("said", said).put("answers", answers).put("fields", fields)
            .put("preview", preview).put("hints", hints).put("missing", missing)
    }

    private fun normal(key: String, v: String): String = when {
        key.endsWith("date") -> day(v)?.toString().orEmpty()
        key.endsWith("time") -> clock(v) ?: v
        else -> v
    }

    private fun read(type: String, said: String): MutableMap<String, String> {
        val out = mutableMapOf<String, String>()
        var s = keyword.replace(said, " ")
        fun take(r: Regex, k: String, v: (MatchResult) -> String? = { it.groupValues[1].trim() }) {
            r.find(s)?.let { m -> v(m)?.let { out[k] = it }; s = s.removeRange(m.range) }
        }
        take(caseNo, "case_number")
        take(time, if (type == "appointment") "appointment_time" else "time") { clock(it.value) }
        take(date, mapOf("task" to "due_date", "appointment" to "appointment_date", "hearing" to "hearing_date")[type] ?: "date") { day(it.groupValues[1])?.toString() }
        take(assignee, "assigned_names")
        take(client, "client_name")
        take(with, "person_name")
        take(nature, "nature")
        take(station, "police_station")
        if (type == "hearing") take(purpose, "fixed_for")
        if (type == "task") out["title"] = s.replace(Regex("[,.;!?]+"), " ").trim().split(Regex("\\s+"))
            .dropLastWhile { it.lowercase() in FILLER }.dropWhile { it.lowercase() in FILLER }.joinToString(" ")
        return out.filterValues { it.isNotBlank() }.toMutableMap()
    }

    private fun clock(s: String): String? = time.find(s)?.let { m ->
        val h = m.groupValues[1].toInt() % 12 + if (m.groupValues[3].lowercase() == "pm") 12 else 0
        String.format("%02d:%s", h, m.groupValues[2].ifEmpty { "00" })
    }

    /** A day in words or as yyyy-mm-dd: today, tomorrow, a weekday (the next one) or "20 March" (the next one). */
    private fun day(words: String): LocalDate? {
        val w = words.lowercase().trim()
        val today = office.today
        runCatching { return LocalDate.parse(w) }
        if ("day after tomorrow" in w) return today.plusDays(2)
        if ("tomorrow" in w) return today.plusDays(1)
        if ("today" in w) return today
        DayOfWeek.values().firstOrNull { it.name.lowercase() in w }?.let { d ->
            return (1..7L).map { today.plusDays(it) }.first { it.dayOfWeek == d }
        }
        val n = Regex("\\d{1,2}").find(w)?.value?.toInt() ?: return null
        val m = Month.values().firstOrNull { Regex("\\b" + it.name.lowercase().take(3)).containsMatchIn(w) } ?: return null
        val d = runCatching { LocalDate.of(today.year, m, n) }.getOrNull() ?: return null
        return if (d < today) d.plusYears(1) else d
    }

    private fun create(p: JSONObject): JSONObject {
        val type = p.optString("type")
        val spec = specs[type] ?: throw Refused(400, "Unknown card type.")
        val need = spec.filter { it.required && p.optString(it.key).isBlank() }
        if (need.isNotEmpty()) return JSONObject().put("ok", false).put("error", "Still needed: " + need.joinToString(", ") { it.label })
        val f = { k: String -> p.optString(k).trim() }
        val case = office.caseByNumber(f("case_number"))
        val label = when (type) {
            "task" -> office.addTask(f("title"), f("due_date"), f("assigned_names"), "", case?.getInt("id")).let { "Task #${it.getInt("id")} · ${f("title")}" }
            "appointment" -> {
                office.appointments.add(JSONObject().put("id", office.newId()).put("title", "Appointment").put("person_name", f("person_name"))
                    .put("appointment_date", f("appointment_date")).put("appointment_time", f("appointment_time")).put("details", ""))
                "Appointment with ${f("person_name")} on ${f("appointment_date")}"
            }
            "case" -> {
                val c = office.addCase(JSONObject().put("case_number", f("case_number").ifEmpty { "NEW ${office.newId()} of ${office.today.year}" })
                    .put("title", f("client_name") + " · " + f("nature")).put("current_stage", "New").put("acts_sections", f("police_station").let { if (it.isEmpty()) "" else "PS $it" })
                    .put("client_id", office.clients.firstOrNull { it.getString("name").equals(f("client_name"), true) }?.getInt("id") ?: 0)
                    .put("hearings", JSONArray()))
                "Case ${c.getString("case_number")} for ${f("client_name")}"
            }
            else -> {
                case ?: return JSONObject().put("ok", false).put("error", "No case ${f("case_number")}.")
                case.getJSONArray("hearings").put(JSONObject().put("hearing_date", f("hearing_date")).put("fixed_for", f("fixed_for")).put("hearing_status", "fixed"))
                "Hearing in ${case.getString("case_number")} on ${f("hearing_date")}"
            }
        }
        return JSONObject().put("ok", true).put("label", label)
    }

    private companion object {
        val FILLER = setOf("also", "and", "an", "a", "then", "plus", "please", "the", "one", "another", "to")
    }
}
