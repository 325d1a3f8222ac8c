/*
 * Maps a list index to the key of the task there.
 */
package com.cyvatro.app

import org.json.JSONObject

private class TaskItemsKey(
    private val todo: List<JSONObject>,
    private val key: (JSONObject) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int) = key(todo[index])
}
