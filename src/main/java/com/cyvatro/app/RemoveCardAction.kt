/*
 * Callback that takes no arguments: it removes the captured card from the shared list and then
 * saves the shortened list with boardScreenSave.
 */
package com.cyvatro.app

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList

class RemoveCardAction(
private val cards: SnapshotStateList<SpokenCard>,
private val c: SpokenCard,
private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        cards.remove(c)
        boardScreenSave(cards, prefs)
    }
}
