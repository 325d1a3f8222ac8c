/*
 * Builds one dropdown entry per SPEAK_LANGS code/name pair, and shows the entry whose code equals
 * lang.value in bold.
 */
package com.cyvatro.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.LanguageMenuItems(prefs: SharedPreferences, lang: MutableState<String>, langMenu: MutableState<Boolean>) {
for ((code, name) in SPEAK_LANGS) {
// A click sets the shared lang state, closes the menu and saves the code under the "lang"
// preference with apply(), which writes asynchronously.
DropdownMenuItem(text = { Text(name, fontWeight = if (code == lang.value) FontWeight.Bold else FontWeight.Normal) }, onClick = { lang.value = code; langMenu.value = false; prefs.edit().putString("lang", code).apply() })
}
}
