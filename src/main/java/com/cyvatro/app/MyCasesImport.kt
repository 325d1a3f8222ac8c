package com.cyvatro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Sends the picked file to the server with "check" set and stores the returned import plan. */
private suspend fun importMyCases(file: String, busy: MutableState<Boolean>, plan: MutableState<JSONObject?>, msg: MutableState<String?>) {
    // The busy flag covers the whole request, including the wait for the server.
    busy.value = true
    try {
        val r = Api.post("staff/mycases-import", mapOf("file" to file, "check" to 1))
        plan.value = r as JSONObject
    } catch (e: ApiException) {
        // On failure the earlier plan stays as it was and only the message changes.
        msg.value = e.message
    }
    busy.value = false
}
