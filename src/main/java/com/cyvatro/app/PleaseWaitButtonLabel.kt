/*
 * Renders bold continue text that switches to a wait message while the caller's busy flag is true.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/** Continue button label — "Please wait…" while busy. */
@Composable
private fun RowScope.PleaseWaitButtonLabel(busy: MutableState<Boolean>) {
    // Reading busy.value makes the text follow each change.
    Text(if (busy.value) "Please wait…" else "Continue", fontWeight = FontWeight.Bold)
}
