/*
 * Maps a list index to the content type of the task there.
 */
package com.cyvatro.app

import org.json.JSONObject

private class TaskItemsContentType(
    private val todo: List<JSONObject>,
    private val contentType: (JSONObject) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(todo[index])
}
