/*
 * Shows a "Today" text button that calls onTab with tab index 3 when clicked.
 */
package com.cyvatro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun TodayTabButton(onTab: (Int) -> Unit) {
    TextButton(onClick = { onTab(3) }) { Text("Today") }
}
