/*
 * Robolectric tests for per-server Firebase setup and for how HrmsMessagingService turns data
 * messages into notifications. The first test switches between a server that serves Firebase
 * config and one that does not. It checks both the live FirebaseApp and the per-server cache. The
 * second test feeds messages straight into the service and reads the notifications TestEnv
 * captured.
 */
package com.hrms.payroll.mobile

import android.app.Notification
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.hrms.payroll.mobile.TestEnv.app
import com.hrms.payroll.mobile.TestEnv.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.HrmsServer

/** Per-server Firebase and push notifications. */
@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    /**
     * Every server connected during a test, stopped in tearDown before Firebase is ended.
     */
    private val servers = mutableListOf<HrmsServer>()

    @After fun tearDown() {
        servers.forEach { it.stop() }
        TestEnv.endFirebase()
    }

    @Test fun eachServersFirebaseIsCachedAndAppliedAndNoneDeletesIt() {
        val withFirebase = TestEnv.connect().also { servers += it }
        withFirebase.firebaseJson = TestEnv.FIREBASE
        FirebaseConfig.refreshAsync(app)
        await("firebase") { FirebaseApp.getApps(app).isNotEmpty() }
        assertEquals("hrms-acme", FirebaseApp.getInstance().options.projectId)
        assertEquals("hrms-acme", FirebaseConfig.cached(app, withFirebase.url())!!.getString("project_id"))

        // Connecting again makes the second server the saved one, so the refresh applies its lack
        // of config.
        val without = TestEnv.connect().also { servers += it }
        FirebaseConfig.refreshAsync(app)
        await("no firebase") { FirebaseApp.getApps(app).isEmpty() }
        assertNull(FirebaseConfig.cached(app, without.url()))
        // The first server's cached config survives the switch, keyed by that server's URL.
        assertEquals("hrms-acme", FirebaseConfig.cached(app, withFirebase.url())!!.getString("project_id"))
    }

    @Test fun aPushIsStyledOpensItsPathAndTwoAreSummarized() {
        TestEnv.allowNotifications()
        val service = Robolectric.setupService(HrmsMessagingService::class.java)
        fun push(vararg data: Pair<String, String>) {
            service.onMessageReceived(RemoteMessage.Builder("hrms").setData(mapOf(*data)).build())
            Thread.sleep(2)
        }
        // A message without a title produces no notification.
        push("body" to "untitled")
        assertEquals(0, TestEnv.notifications.size)

        push("title" to "Leave approved", "body" to "Your leave for Friday is approved", "path" to "/dashboard/self/leave")
        val shown = TestEnv.notifications.single()
        // The shown title gains a prefix before the sent title. The tap intent opens MainActivity
        // at the sent path.
        assertEquals("\u2705 Leave approved", shown.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("/dashboard/self/leave", tap.getStringExtra(Reminders.EXTRA_PATH))

        push("title" to "TA request pending", "body" to "Asha Rao asked for travel allowance")
        // A second notification adds a group summary whose title carries the count 2.
        val summary = TestEnv.notifications.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals(app.getString(R.string.nt_summary_title, 2), summary.extras.getString(Notification.EXTRA_TITLE))
    }
}
