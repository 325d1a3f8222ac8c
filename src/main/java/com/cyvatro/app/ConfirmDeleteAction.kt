package com.cyvatro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Asks to confirm deleting a task. */
fun confirmDeleteAction(
    t: JSONObject,
    confirmDelete: MutableState<JSONObject?>
): () -> Unit = { confirmDelete.value = t }
