/*
 * Creates a task from the form fields, then resets the form and reloads the task list through the
 * loader.
 */
package com.cyvatro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun addTask(
    loader: Loader<JSONObject>,
    title: MutableState<String>,
    due: MutableState<String>,
    adding: MutableState<Boolean>,
    msg: MutableState<String?>
) {
    try {
        Api.post("staff/tasks", mapOf(
            "title" to title.value,
            "due_date" to due.value.ifBlank { null },
        ))
        // This runs only if the post succeeded. On an ApiException the form keeps its input and
        // msg shows the error.
        title.value = ""; due.value = ""; adding.value = false
        loader.refresh()
    } catch (e: ApiException) { msg.value = e.message }
}
