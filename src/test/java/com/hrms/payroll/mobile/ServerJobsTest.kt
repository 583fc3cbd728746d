/*
 * Robolectric tests for the code that talks to the stub server: ServerApi result kinds, push token
 * registration, the birthday wish, reminder alarms with their sync worker, and ending a session.
 * Each test starts logged out, with notifications allowed and an employee who works every day.
 * login() puts the server's session cookie into the WebView cookie store, after which the jobs'
 * calls succeed. Asynchronous jobs are watched by polling with await. Throttled calls are checked
 * by a short sleep followed by an absence.
 */
package com.hrms.payroll.mobile

import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.hrms.payroll.mobile.TestEnv.app
import com.hrms.payroll.mobile.TestEnv.await
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.EnumSet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.HrmsServer

/** The jobs that talk to the server: ServerApi, push token, birthday, reminders, ending a session. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private lateinit var server: HrmsServer
    /**
     * Today's ISO date in the server's zone, the form the reminder intent's date extra takes.
     */
    private val today get() = LocalDate.now(HrmsServer.ZONE).toString()

    @Before fun setUp() {
        TestEnv.initWorkManager()
        TestEnv.allowNotifications()
        server = TestEnv.connect(login = false)
        server.employees.getValue("asha").workingDays = EnumSet.allOf(DayOfWeek::class.java)
    }

    @After fun tearDown() {
        server.stop()
        TestEnv.endFirebase()
    }

    /**
     * The stub's login returns a cookie value, which is stored for the server URL.
     */
    private fun login() = CookieManager.getInstance().setCookie(server.url(), server.login("asha", "secret"))

    private fun startFirebase() {
        server.firebaseJson = TestEnv.FIREBASE
        FirebaseConfig.refreshAsync(app)
        await("firebase") { FirebaseApp.getApps(app).isNotEmpty() }
    }

    @Test fun serverApiTellsOkFromLoggedOutAndFailed() {
        // Before login the call reads as LoggedOut, not Failed.
        assertSame(ServerApi.Result.LoggedOut, ServerApi.call(app, "get_my_birthday_wish"))
        login()
        val ok = ServerApi.call(app, "get_my_birthday_wish") as ServerApi.Result.Ok
        assertEquals("Asha Rao", ok.data.getString("name"))
        // A POST with parameters reaches the server, and the token, space included, is counted
        // once.
        assertTrue(ServerApi.call(app, "register_device_token", mapOf("token" to "t 1"), post = true) is ServerApi.Result.Ok)
        assertEquals(1, server.tokens["t 1"])
        // An action the server does not know reads as Failed.
        assertSame(ServerApi.Result.Failed, ServerApi.call(app, "no_such_action"))

        // A bare server on a free port answers each action one way: a redirect to the login page,
        // a 500, or an HTML page in place of data.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/dashboard/generic_handler") { x ->
            when (x.requestURI.query) {
                "action=moved" -> x.responseHeaders.add("Location", "/login").also { x.sendResponseHeaders(302, -1) }
                "action=broken" -> x.sendResponseHeaders(500, -1)
                else -> x.sendResponseHeaders(200, 0).also { x.responseBody.write("<html>".toByteArray()) }
            }
            x.close()
        }
        other.start()
        try {
            Prefs.setBaseUrl(app, "http://127.0.0.1:${other.address.port}")
            // A redirect to login reads as LoggedOut. A server error and an unparseable body both
            // read as Failed.
            assertSame(ServerApi.Result.LoggedOut, ServerApi.call(app, "moved"))
            assertSame(ServerApi.Result.Failed, ServerApi.call(app, "broken"))
            assertSame(ServerApi.Result.Failed, ServerApi.call(app, "garbled"))
        } finally {
            other.stop(0)
        }
        // With no saved server the result is LoggedOut.
        Prefs.clear(app)
        assertSame(ServerApi.Result.LoggedOut, ServerApi.call(app, "get_my_birthday_wish"))
    }

    @Test fun newTokenIsRegisteredThrottledAndUnregistered() {
        login()
        startFirebase()
        Robolectric.setupService(HrmsMessagingService::class.java).onNewToken("tok-1")
        // Registration counts as done once the token is stored in the hrms_push preferences.
        await("registration") { app.getSharedPreferences("hrms_push", 0).getString("token", null) == "tok-1" }
        assertEquals(1, server.tokens["tok-1"])
        // A different token sent right after is held back, so the server never sees it during the
        // wait.
        PushRegistrar.registerAsync(app, "tok-2")
        Thread.sleep(300)
        assertFalse(server.tokens.containsKey("tok-2"))

        var done = false
        // Unregistration removes the first token and reports through the callback.
        PushRegistrar.unregisterAsync(app) { done = true }
        await("unregistration") { done }
        assertFalse(server.tokens.containsKey("tok-1"))
    }

    @Test fun birthdayIsWishedOncePerDate() {
        login()
        server.employees.getValue("asha").birthDate = LocalDate.now(HrmsServer.ZONE).minusYears(30)
        val title = app.getString(R.string.birthday_title_named, "Asha")
        Birthday.checkAsync(app)
        await("birthday") { TestEnv.notified(title) }

        app.getSystemService(NotificationManager::class.java).cancelAll()
        val checks = app.getSharedPreferences("hrms_birthday", 0)
        // reset clears the check time, yet the second check, once it has run, posts nothing for
        // the same date.
        Birthday.reset(app)
        // Asked again until a check runs: the first one may still be finishing.
        await("second check") { Birthday.checkAsync(app); checks.getLong("checked_ms", 0) > 0 }
        Thread.sleep(300)
        assertTrue(TestEnv.notifications.isEmpty())
    }

    @Test fun remindersArmAlarmsAndAnAlarmShowsOrCancelsItsReminder() {
        login()
        Reminders.sync(app)
        assertTrue(TestEnv.alarms.isNotEmpty())
        // Every armed alarm targets ReminderReceiver.
        assertTrue(TestEnv.alarms.all { shadowOf(it.operation).savedIntent.component?.className == ReminderReceiver::class.java.name })

        // A check-in-due reminder for today, with start and end of zero.
        val due = Intent(app, ReminderReceiver::class.java).putExtra("kind", Reminders.KIND_IN_DUE)
            .putExtra("date", today).putExtra("start", 0L).putExtra("end", 0L)
        val title = app.getString(R.string.reminder_in_due_title)
        app.sendBroadcast(due)
        await("reminder") { TestEnv.notified(title) }

        // After a punch in, the same alarm clears the reminder instead of showing it.
        server.punch(server.employees.getValue("asha"), "in")
        app.sendBroadcast(due)
        await("cancelled reminder") { !TestEnv.notified(title) }
    }

    @Test fun workerSyncsAndTheSwitchStopsOrStartsReminders() {
        login()
        // A one-off worker run arms alarms the same way a direct sync does.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<ReminderSyncWorker>().build())
        await("worker sync") { TestEnv.alarms.isNotEmpty() }

        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminder_sync").get().single().state }
        // Disabling removes the alarms at once. Enabling enqueues the unique reminder_sync work
        // and arms the alarms again. Disabling a second time cancels that work.
        Reminders.setEnabled(app, false)
        assertTrue(TestEnv.alarms.isEmpty())
        Reminders.setEnabled(app, true)
        await("enqueued work and alarms") { !work().isFinished && TestEnv.alarms.isNotEmpty() }
        Reminders.setEnabled(app, false)
        await("cancelled work") { work() == WorkInfo.State.CANCELLED }
        assertTrue(TestEnv.alarms.isEmpty())
    }

    @Test fun endingTheSessionCancelsRemindersResetsBirthdayAndDropsTheToken() {
        login()
        startFirebase()
        // Registers tok-9 with force set, then waits until the server holds it.
        PushRegistrar.registerAsync(app, "tok-9", force = true)
        await("registration") { server.tokens.containsKey("tok-9") }
        Reminders.sync(app)
        val checks = app.getSharedPreferences("hrms_birthday", 0)
        Birthday.checkAsync(app)
        await("birthday check") { checks.getLong("checked_ms", 0) > 0 }

        var seen: List<Any>? = null
        // The callback takes a snapshot of the alarm count, the birthday check time and the
        // token's presence. All three must already be cleared when it runs: no alarms, a zero
        // check time and no token.
        ServerSession.endUserSession(app) { seen = listOf(TestEnv.alarms.size, checks.getLong("checked_ms", 0), server.tokens.containsKey("tok-9")) }
        await("callback") { seen != null }
        assertEquals(listOf(0, 0L, false), seen)
    }
}
