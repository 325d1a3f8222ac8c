/*
 * Covers three app-wide features. First, the uncaught-exception handler, which saves a crash,
 * shows it once on the next start and posts it to the office. Second, the theme picker, which
 * changes Brand.current, stores the choice under "look" in the "brand" preferences and enables one
 * launcher alias. Third, Reminders.CheckWorker, which is scheduled as the unique work "rma-check"
 * and posts notifications. work() runs the worker synchronously through
 * TestListenableWorkerBuilder and returns its Result.
 */
package com.cyvatro.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CrashThemeRemindersTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun aCrashIsSavedShownOnceAndPosted() {
        val scenario = launch()
        // Calls the installed default handler directly, as if a thread had crashed; the recreation
        // then shows the saved report.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("Disk full"))
        scenario.recreate()
        waitFor("The app had a problem")
        waitFor("IllegalStateException: Disk full")
        rule.waitUntil(10_000) { office.crashes.isNotEmpty() }
        val sent = office.crashes.single()
        assertTrue(sent.getString("trace").contains("Disk full"))
        // The posted report carries app version 1.8.2 plus device and android fields.
        assertEquals(listOf("1.8.2", true, true), listOf(sent.getString("app"), sent.has("device"), sent.has("android")))
        click("OK")
        rule.waitUntil { !has("The app had a problem") }
        // After OK, recreating again shows sign-in without the dialog, so each report is shown
        // only once.
        scenario.recreate()
        waitFor("Send my code")
        assertFalse(has("The app had a problem"))
    }

    @Test fun aChosenThemeRecoloursPersistsAndSwitchesTheLauncherIcon() {
        val scenario = launch("staff")
        click("Menu"); click("Theme"); click("Teal")
        rule.waitUntil { Brand.current.key == "teal" }
        // navy, read after the change, must equal the teal brand's primary colour.
        assertEquals(Brand.current.primary, navy)
        val pm = app.packageManager
        // Exactly one launcher alias, teal's, must be enabled after the switch.
        val enabled = Brand.all.filter { pm.getComponentEnabledSetting(ComponentName(app, "com.cyvatro.app.${it.alias}")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
        assertEquals(listOf("teal"), enabled.map { it.key })
        launch("client").close()
        scenario.recreate()
        click("Menu"); click("Theme"); click("Maroon + gold")
        rule.waitUntil { Brand.current.key == "maroon" }
        assertEquals("maroon", app.getSharedPreferences("brand", Context.MODE_PRIVATE).getString("look", null))
    }

    @Test fun startSchedulesTheCheckAndTheWorkerNotifiesStaffOfNewAlerts() {
        // Runs the androidx.startup provider so WorkManager is initialised before launch; exactly
        // one unique work entry is then expected.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cyvatro.app.androidx-startup")
        launch("staff")
        waitFor("Office · Kiran Das")
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("rma-check").get().size)
        // Granted before work() so the worker can post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(ListenableWorker.Result.success(), work())
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The existing alerts give no notification. Only alert 50, added afterwards, appears on
        // the next run, so the worker notifies only of alerts it had not seen.
        assertEquals(0, shadowOf(nm).allNotifications.size)
        office.notifications.add(JSONObject().put("id", 50).put("title", "Order uploaded").put("message", "OS 536 of 2024")
            .put("created_at", "2026-01-01 10:00:00").put("read_at", JSONObject.NULL))
        work()
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Order uploaded", shadowOf(n).contentTitle)
        // Notifications go to the "hearings" channel, named from the app's resources.
        assertEquals(app.getString(R.string.channel_name), nm.getNotificationChannel("hearings").name)
    }

    @Test fun theWorkerRemindsAClientOfTodaysHearingOnceAndDoesNothingSignedOut() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // While signed out the worker still succeeds; the single() below would fail if this run
        // had posted anything.
        assertEquals(ListenableWorker.Result.success(), work())
        signIn("client")
        // Two runs on the same day must give a single reminder.
        work(); work()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("Hearing today — TS 120 of 2024", shadowOf(n).contentTitle)
        assertEquals("City Civil Court, Kolkata · Evidence", shadowOf(n).contentText)
    }

    @Test fun theWorkerRetriesWhenTheOfficeCannotBeReached() {
        signIn("staff")
        office.stop()
        assertEquals(ListenableWorker.Result.retry(), work())
    }

    private fun work() = runBlocking { TestListenableWorkerBuilder.from(app, Reminders.CheckWorker::class.java).build().doWork() }
}
