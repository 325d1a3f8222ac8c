/*
 * Toggles a task's done state on the server: a task that was done is reopened, otherwise it is
 * marked done.
 */
package com.cyvatro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun markTaskDone(
    wasDone: Boolean,
    t: JSONObject,
    msg: MutableState<String?>
) {
    try {
        Api.post(
            "staff/tasks", mapOf(
                "do" to (if (wasDone) "reopen" else "done"),
                "id" to t.getInt("id")
            )
        )
    } catch (e: ApiException) {
        // A failure only sets msg, and the list is not refreshed here.
        msg.value = e.message
    }
}
