package com.cyvatro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

/** Send the done/reopen toggle to the server; roll back the optimistic UI change on failure. */
suspend fun toggleTask(
    ticked: Boolean,
    id: Int,
    gone: SnapshotStateList<Int>,
    undo: MutableState<Pair<JSONObject, Boolean>?>,
    msg: MutableState<String?>
) {
    // On failure the row is unhidden and the chip cleared, so the list matches the server again.
    try { Api.post("staff/tasks", mapOf("do" to (if (ticked) "done" else "reopen"), "id" to id)) }
    catch (e: ApiException) { gone.remove(id); undo.value = null; msg.value = e.message }
}
