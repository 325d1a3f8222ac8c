package com.cyvatro.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Device-side reminders: a periodic background worker (every 30 min, network
 * required) raises a notification when a hearing is today or tomorrow, or when
 * unread staff notifications arrive.
 */
object Reminders {
    private const val CHANNEL = "hearings"

    fun schedule(ctx: Context) {
        val work = PeriodicWorkRequest.Builder(CheckWorker::class.java, 30, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // KEEP leaves an already-enqueued "rma-check" untouched. Calling this on every start does
        // not reset the timer, and new interval or constraint values have no effect while that
        // work exists.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "rma-check", ExistingPeriodicWorkPolicy.KEEP, work
        )
    }

    /** Returns false when the notification was not posted. */
    fun notify(ctx: Context, id: Int, title: String, text: String): Boolean {
        // Without the runtime permission on API 33 and above, the notification is dropped.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, ctx.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The permission can still be withdrawn between the check and the post.
        try {
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (_: SecurityException) { return false }
        return true
    }

    class CheckWorker(ctx: Context, params: WorkerParameters) :
        CoroutineWorker(ctx, params) {

        override suspend fun doWork(): Result {
            // The worker may run in a process where no screen has started, so the persisted
            // session is loaded here.
            Session.init(applicationContext)
            if (!Session.signedIn) return Result.success()
            val prefs = applicationContext.getSharedPreferences("rma_reminders", Context.MODE_PRIVATE)
            return try {
                if (Session.isStaff) staffReminders(prefs) else clientReminders(prefs)
                Result.success()
            } catch (_: Exception) {
                // Any failure makes WorkManager retry with backoff.
                Result.retry()
            }
        }

        // Team-side notifications.
        private suspend fun staffReminders(prefs: SharedPreferences) {
            val last = prefs.getInt("last_note", 0)
            val r = Api.get("staff/notifications")
            val notes = r.optJSONArray("notifications")?.objects() ?: emptyList()
            val fresh = notes.filter { it.optInt("id") > last && it.isNull("read_at") }
            // On the first run only the newest id is recorded; afterwards at most three new ones are shown.
            if (last > 0) fresh.take(3).forEach { n ->
                notify(applicationContext, n.optInt("id"), n.str("title"), n.str("message"))
            }
            // The watermark counts read notes too and never moves backwards. With last 10 and
            // unread ids 11–15, three are shown and last becomes 15, so the other two are never
            // shown.
            notes.maxOfOrNull { it.optInt("id") }?.let {
                prefs.edit().putInt("last_note", maxOf(it, last)).apply()
            }
        }

        // Client-side: a reminder for tomorrow’s (or today’s) hearing.
        private suspend fun clientReminders(prefs: SharedPreferences) {
            // Locale.US keeps ASCII digits so these strings compare with yyyy-MM-dd dates from the
            // server. The day follows the device time zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val today = fmt.format(Calendar.getInstance().time)
            val tomorrow = fmt.format(
                Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time
            )
            val r = Api.get("my/cases")
            val cases = r.optJSONArray("cases")?.objects() ?: emptyList()
            for (c in cases) {
                val next = c.str("next_hearing_date").ifBlank { c.str("ecourt_next_date") }
                // There is one key per case and date. A rescheduled hearing fires again, but a
                // hearing already announced as tomorrow gets no "today" reminder.
                val key = "h-${c.optInt("id")}-$next"
                if ((next == tomorrow || next == today) && !prefs.getBoolean(key, false)) {
                    val id = c.optInt("id")
                    val title = (if (next == today) "Hearing today — " else "Hearing tomorrow — ") + c.str("case_number")
                    val court = c.str("court_name").ifBlank { c.str("court") }
                    val body = listOf(court, c.str("fixed_for")).filter { it.isNotBlank() }.joinToString(" · ")
                        .ifBlank { "Please be available." }
                    // The case id is the notification id, so a newer reminder for the same case
                    // replaces the one on screen.
                    // The key is marked as sent only when the notification was posted, so a
                    // reminder held back for lack of permission comes on a later run.
                    if (notify(applicationContext, id, title, body)) prefs.edit().putBoolean(key, true).apply()
                }
            }
        }
    }
}
