package com.cyvatro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Deletes a task; on failure it is shown again and the error message is set. */
class TasksScreenDeleteTask(
    private val id: Int,
    private val gone: SnapshotStateList<Int>,
    private val msg: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Only an ApiException brings the row back and sets the message; on success the id stays
        // in gone.
        try { Api.post("staff/tasks", mapOf("do" to "delete", "id" to id)) }
        catch (e: ApiException) { gone.remove(id); msg.value = e.message }
    }
}
