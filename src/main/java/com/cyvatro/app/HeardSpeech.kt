/*
 * Relays recognised speech to boardScreenHeard. It hands over the board's card list and
 * preferences, along with the hint, talk, speech-engine, language and busy state holders, so that
 * function can update them.
 */
package com.cyvatro.app

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Passes the heard text t to boardScreenHeard as its last argument.
 */
internal suspend fun heardSpeech(
t: String,
cards: SnapshotStateList<SpokenCard>,
prefs: SharedPreferences,
hint: MutableState<String>,
talk: MutableState<Boolean>,
tts: MutableState<TextToSpeech?>,
lang: MutableState<String>,
busy: MutableState<Boolean>,
) {
    boardScreenHeard(cards, prefs, hint, talk, tts, lang, busy, t)
}
