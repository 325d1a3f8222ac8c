/*
 * Draws one notification row with its title, message, date and time, tinted gold while read_at is
 * null and muted otherwise. Tapping follows a non-blank link through go; otherwise it puts the
 * notification into reading. Delete adds the id to the shared gone list at once, then posts the
 * delete in scope and removes the id again if ApiException is thrown.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** One notification row: opens its link or the reader on tap, and has a delete button. */
@Composable
fun LazyItemScope.NotificationItemContent(
    items: List<JSONObject>,
    index: Int,
    scope: CoroutineScope,
    go: (String) -> Unit,
    reading: MutableState<JSONObject?>,
    gone: SnapshotStateList<Int>,
) {
    val n = items[index]
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // The time suffix drops the first 11 characters of created_at and keeps the next 5, so
            // a timestamp with a time after its date gives hours and minutes; a shorter string
            // gives blank and no suffix.
            Item(
                n.str("title"),
                n.str("message"),
                nice(n.str("created_at")) +
                    if (n.str("created_at").drop(11).take(5).ifBlank { null } != null) ", ${n.str("created_at").drop(11).take(5)}" else "",
                if (n.isNull("read_at")) gold else muted,
                {
                    if (n.str("link").isNotBlank()) {
                        go(n.str("link"))
                    } else {
                        reading.value = n
                    }
                },
            )
        }
        IconButton(
            {
                // optInt gives 0 when the notification has no id.
                val id = n.optInt("id")
                // Hide the row right away; show it again if the delete fails.
                gone.add(id)
                scope.launch {
                    try {
                        Api.post(
                            "staff/notifications",
                            mapOf("do" to "delete", "id" to id),
                        )
                    } catch (e: ApiException) {
                        gone.remove(id)
                    }
                }
            },
        ) {
            Icon(Icons.Default.Delete, null)
        }
    }
}
