/*
 * Text button that toggles a shared password-visibility flag and labels itself from that flag.
 */
package com.cyvatro.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Show/Hide toggle — flips showPw. */
@Composable
private fun ShowHideToggle(showPw: MutableState<Boolean>) {
    // Each click inverts the flag.
    TextButton(onClick = { showPw.value = !showPw.value }) {
        ShowHideToggleLabel(showPw)
    }
}
