/*
 * Labels the password toggle from the shared visibility flag.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Show/Hide label for the password toggle. */
@Composable
internal fun RowScope.ShowHideToggleLabel(showPw: MutableState<Boolean>) {
    // Reading showPw.value re-renders the text on each toggle: true gives Hide, false gives Show.
    Text(if (showPw.value) "Hide" else "Show")
}
