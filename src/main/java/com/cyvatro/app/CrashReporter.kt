package com.cyvatro.app

import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Saves the stack trace of an uncaught crash and sends it to the server on the next launch. */
object CrashReporter {
    private const val PREFS = "rma_crash"

    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                // Uses commit, not apply, because the process is about to die and the write must
                // finish first. Traces are cut to 12000 characters.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString("last", sw.toString().take(12000)).commit()
            } catch (_: Throwable) { }
            // Passing on to the earlier handler lets the normal crash handling still run.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Reads + clears a saved crash, and schedules it to be sent. Returns it if present. */
    fun takeLast(ctx: Context): String? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val trace = prefs.getString("last", null) ?: return null
        // Cleared before sending, so a failed upload is dropped rather than retried on later
        // launches.
        prefs.edit().remove("last").apply()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Api.post("crash", mapOf(
                    "trace" to trace,
                    "device" to Build.MANUFACTURER + " " + Build.MODEL,
                    "android" to Build.VERSION.RELEASE,
                    "app" to "1.8.2",
                ))
            } catch (_: Exception) { }
        }
        return trace
    }
}
