/*
 * Renders the bold verify-and-sign-in text, switching to a verifying message while the caller's
 * busy flag is true.
 */
package com.cyvatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/** "Verify and sign in" label — "Verifying…" while busy. */
@Composable
private fun RowScope.VerifyButtonLabel(busy: MutableState<Boolean>) {
    // Reading busy.value recomposes the label on each change.
    Text(if (busy.value) "Verifying…" else "Verify and sign in", fontWeight = FontWeight.Bold)
}
