/*
 * Renders the bold text of a continue button, driven by a busy flag the caller owns.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/** Continue button label — "Checking…" while busy. */
@Composable
private fun RowScope.ContinueButtonLabel(busy: MutableState<Boolean>) {
    // Reading busy.value recomposes the label when the flag changes.
    Text(if (busy.value) "Checking…" else "Continue", fontWeight = FontWeight.Bold)
}
