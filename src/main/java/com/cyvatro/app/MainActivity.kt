package com.cyvatro.app

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Auto-report crashes to the office. Installed first so the later inits are covered.
        CrashReporter.install(this)
        // Init is non-fatal (failures are caught) so a problem can never trap the user.
        runCatching { Session.init(this) }
        // Each init is wrapped separately so one that fails does not skip the ones after it.
        runCatching { Brand.init(this) }
        runCatching { Reminders.schedule(this) }
        // On Android 13+ the system needs the notification permission to show reminders.
        runCatching {
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7)
            }
        }
        // Did the previous run crash? If so, show a plain-language note; it was already reported.
        val lastCrash = CrashReporter.takeLast(this)
        // The last crash is read once, before composition, so recomposition never re-reads it.
        // Dismissing the dialog clears only this state.
        setContent {
            RmaTheme {
                var crashNote by remember { mutableStateOf(lastCrash) }
                crashNote?.let { report ->
                    AlertDialog(
                        onDismissRequest = { crashNote = null },
                        confirmButton = {
                            TextButton(onClick = { crashNote = null }) { Text("OK") }
                        },
                        title = { Text("The app had a problem") },
                        text = {
                            Text(
                                "The error was sent to the office so it can be fixed.\n\n" + report.lines().take(6).joinToString("\n"),
                                fontSize = 11.sp
                            )
                        }
                    )
                }
                // Seeded once from the session. After this, only the sign-in and sign-out
                // callbacks change it.
                var signedIn by remember { mutableStateOf(Session.signedIn) }
                // Whether the public screens reachable before sign-in are shown.
                var publicView by remember { mutableStateOf(false) }
                // Sign-out resets both flags so the user returns to the login screen and not the
                // public screens.
                val signOut = { Session.clear(); signedIn = false; publicView = false }
                when {
                    // Signed in as a STAFF member -> the office portal. Otherwise -> the client app.
                    signedIn && Session.isStaff -> StaffHome(onSignOut = signOut)
                    signedIn -> ClientHome(onSignOut = signOut)
                    publicView -> PublicHome(onBack = { publicView = false })
                    else -> LoginScreen(onDone = { signedIn = true }, onGuest = { publicView = true })
                }
            }
        }
    }
}
