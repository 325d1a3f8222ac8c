package com.cyvatro.app

/** Deletes a task; on failure it is shown again and the error message is set. */
class TasksScreenDeleteTask(
    private val id: Int,
    private val gone: androidx.compose.runtime.snapshots.SnapshotStateList<Int>,
    private val msgDelegate: androidx.compose.runtime.MutableState<String?>,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Only an ApiException brings the row back and sets the message; on success the id stays
        // in gone.
        try { Api.post("staff/tasks", mapOf("do" to "delete", "id" to id)) }
        catch (e: ApiException) { gone.remove(id); msgDelegate.value = e.message }
    }
}
