package com.cyvatro.app

import org.json.JSONObject

/** Opens a task. */
fun openTaskAction(onOpen: (JSONObject) -> Unit, t: JSONObject): () -> Unit = { onOpen(t) }
