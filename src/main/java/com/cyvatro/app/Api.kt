/*
 * Sends GET and POST requests to the office server and turns each answer into a JSONObject. get
 * builds a URL-encoded query string and post builds a JSON body, and both leave out null values.
 * Both go through call, which runs on the IO dispatcher. call adds the session's bearer token when
 * one is set, and it turns each failure into an ApiException with readable text.
 */
package com.cyvatro.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** A failed request, in words a user can read (the server's "error" text where it sends one). */
class ApiException(message: String) : Exception(message)

/** The office server's JSON API. Calls run off the main thread and send Session.token. */
object Api {
    /** The server address: a setting, by default the office stand-in on this machine. */
    var base: String = System.getProperty("office.url") ?: "http://127.0.0.1:8080/"

    suspend fun get(path: String, params: Map<String, Any?> = emptyMap()): JSONObject {
        // Null values are dropped before encoding, so mapOf("id" to 7, "q" to null) gives the
        // query id=7, and an empty map leaves the path bare.
        val query = params.filterValues { it != null }.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v.toString(), "UTF-8")
        }
        return call("GET", if (query.isEmpty()) path else "$path?$query", null)
    }

    suspend fun post(path: String, map: Map<String, Any?>): JSONObject =
        call("POST", path, JSONObject(map.filterValues { it != null }).toString())

    /**
     * HttpURLConnection blocks, so the whole exchange runs on Dispatchers.IO and the caller only
     * suspends.
     */
    private suspend fun call(method: String, path: String, body: String?): JSONObject = withContext(Dispatchers.IO) {
        try {
            // Trimming trailing slashes and then adding one gives the same URL whether base ends
            // in a slash or not.
            val c = URL(base.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 10_000; c.readTimeout = 30_000
            Session.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, which matches the charset named in the
                // header above.
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val ok = c.responseCode < 400
            // A status of 400 or more is read from errorStream, which can be null; orEmpty then
            // gives an empty text that fails to parse and leaves json null.
            val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(text) } catch (_: JSONException) { null }
            if (!ok) throw ApiException(json?.optString("error")?.ifBlank { null } ?: "The server answered ${c.responseCode}.")
            json ?: throw ApiException("The server sent an answer that could not be read.")
        } catch (e: IOException) {
            throw ApiException("No connection to the office server.")
        }
    }
}
