package com.cyvatro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Builds the toggle callback: optimistic hide + Undo chip, then call the API. */
fun taskToggleCallback(
    t: JSONObject,
    gone: SnapshotStateList<Int>,
    scope: CoroutineScope,
    undo: MutableState<Pair<JSONObject, Boolean>?>,
    msg: MutableState<String?>
): (Boolean) -> Unit = { ticked ->
    val id = t.getInt("id")
    gone.add(id)
    undo.value = t to ticked
    msg.value = null
    scope.launch { toggleTask(ticked, id, gone, undo, msg) }
}
