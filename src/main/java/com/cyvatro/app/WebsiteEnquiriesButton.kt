/*
 * A text button that asks the host, via onPage, to open the page keyed by the label string.
 */
package com.cyvatro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class WebsiteEnquiriesButton(
    private val onPage: (String) -> Unit,
) {
    @Composable
    fun Content() {
        TextButton(onClick = { onPage("Website enquiries") }) { Text("Website enquiries ") }
    }
}
