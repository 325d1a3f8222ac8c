package com.cyvatro.app

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun heardSpeechSecond(
t: String,
cards: SnapshotStateList<SpokenCard>,
prefs: SharedPreferences,
hint: MutableState<String>,
talk: MutableState<Boolean>,
tts: MutableState<TextToSpeech?>,
lang: MutableState<String>,
busy: MutableState<Boolean>,
) {
    // Same delegation as heardSpeechFirst: t moves from first parameter to last argument.
    boardScreenHeard(cards, prefs, hint, talk, tts, lang, busy, t)
}
