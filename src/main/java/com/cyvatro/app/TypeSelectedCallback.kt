/*
 * Callback that takes a chosen type string, stores it on the captured card and then launches
 * boardScreenRecheck for that card on the given scope; the type is set before the launch, so the
 * recheck sees it.
 */
package com.cyvatro.app

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TypeSelectedCallback(
private val c: SpokenCard,
private val scope: CoroutineScope,
private val cards: SnapshotStateList<SpokenCard>,
private val prefs: SharedPreferences,
) : (String) -> Unit {
    override fun invoke(t: String) {
        c.type = t
        scope.launch {
            boardScreenRecheck(cards, prefs, c)
        }
    }
}
