package com.cyvatro.app

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Delegates to boardScreenCreateAll; unlike heardSpeech, it takes no text and no busy
 * state.
 */
internal suspend fun createAllSpeech(
cards: SnapshotStateList<SpokenCard>,
prefs: SharedPreferences,
hint: MutableState<String>,
talk: MutableState<Boolean>,
tts: MutableState<TextToSpeech?>,
lang: MutableState<String>,
) {
    boardScreenCreateAll(cards, prefs, hint, talk, tts, lang)
}
