/*
 * Wraps one server card in Compose state, so UI that reads a field recomposes when update changes
 * it. The constructor seeds the fields from the JSON and then runs update on the same object.
 * forServer sends back only key, type, answers and said.
 */
package com.cyvatro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** One spoken item — mirrors a server card. */
class SpokenCard(json: JSONObject) {
    var key by mutableStateOf(json.optString("key"))
    var type by mutableStateOf(json.optString("type", "task"))
    var said by mutableStateOf(json.optString("said"))
    var answers by mutableStateOf(json.optJSONObject("answers") ?: JSONObject())
    var preview by mutableStateOf<List<Triple<String, String, String>>>(emptyList())
    var hints by mutableStateOf<JSONObject>(JSONObject())
    var missing by mutableStateOf<List<String>>(emptyList())
    var fields by mutableStateOf<JSONObject>(JSONObject())
    var error by mutableStateOf<String?>(null)
    var created by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)

    init { update(json) }

    /**
     * Most fields keep their old value when their key is absent. missing is the exception: it
     * resets to an empty list. error resets to null when absent, JSON null or blank.
     */
    fun update(j: JSONObject) {
        key = j.optString("key", key)
        type = j.optString("type", type)
        said = j.optString("said", said)
        answers = j.optJSONObject("answers") ?: answers
        // Each preview entry must be an array of at least three strings. Otherwise getJSONArray or
        // getString throws, and update stops partway.
        j.optJSONArray("preview")?.let { a ->
            preview = (0 until a.length()).map { i ->
                val o = a.getJSONArray(i); Triple(o.getString(0), o.getString(1), o.getString(2))
            }
        }
        hints = j.optJSONObject("hints") ?: hints
        missing = j.optJSONArray("missing")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        fields = j.optJSONObject("fields") ?: fields
        error = if (j.isNull("error")) null else j.optString("error").let { if (it.isBlank()) null else it }
    }

    /** Serialises the card for the server. */
    fun forServer(): JSONObject = JSONObject()
        .put("key", key).put("type", type).put("answers", answers).put("said", said)
}
