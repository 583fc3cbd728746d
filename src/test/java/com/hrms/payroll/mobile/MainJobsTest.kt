/*
 * Robolectric tests for the jobs MainActivity starts and for BootReceiver, run against a stub
 * server. setUp connects a server and makes the test employee work every day, so reminders are due
 * whatever today is. tearDown dismisses dialogs and lets background work settle before stopping
 * the server. Once-only behaviour is proved by counting dialog titles across repeated launches.
 * The download tests build real APKs with aapt and drive the forced-update dialog.
 */
package com.hrms.payroll.mobile

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import com.hrms.payroll.mobile.TestEnv.app
import com.hrms.payroll.mobile.TestEnv.await
import com.hrms.payroll.mobile.TestEnv.dialogs
import java.io.File
import java.nio.file.Files
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.EnumSet
import org.junit.After
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.HrmsServer

/** What MainActivity starts: branding, birthday and reminders after a page loads, updates, prompts; and the boot receiver. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private lateinit var server: HrmsServer

    @Before fun setUp() {
        TestEnv.initWorkManager()
        server = TestEnv.connect()
        server.employees.getValue("asha").workingDays = EnumSet.allOf(DayOfWeek::class.java)
    }

    @After fun tearDown() {
        TestEnv.dismissDialogs()
        TestEnv.settle()
        server.stop()
        TestEnv.endFirebase()
    }

    /**
     * Creates, starts and resumes a fresh MainActivity on each call; earlier instances are left as
     * they are.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun refreshBrandsTheAppAndOffersThePinShortcutOncePerServer() {
        launch()
        val pin = app.getString(R.string.pin_title)
        await("pin offer") { pin in dialogs() }
        assertEquals("Acme HRMS", Brand.appName(app))
        launch()
        // Settling before counting ensures that a late second offer would be caught.
        TestEnv.settle()
        assertEquals(1, dialogs().count { it == pin })
    }

    @Test fun aLoadedPageAsksForTheBirthdayWishAndArmsReminders() {
        TestEnv.allowNotifications()
        // The birthday is today, 25 years back, in the server's zone.
        server.employees.getValue("asha").birthDate = LocalDate.now(HrmsServer.ZONE).minusYears(25)
        val web = launch().findViewById<WebView>(R.id.webView)
        // Calls the client directly with a URL under the server, which is what starts the birthday
        // and reminder jobs.
        shadowOf(web).webViewClient.onPageFinished(web, server.url() + "/dashboard/self/my_dashboard")
        val wish = app.getString(R.string.birthday_title_named, "Asha")
        await("birthday and alarms") {
            TestEnv.alarms.isNotEmpty() && TestEnv.notified(wish)
        }
    }

    @Test fun anUpdateIsOfferedOnceForcedBelowTheMinimumAndUpToDateOnAManualCheck() {
        // A server version code of 2, above the installed one, makes an update available.
        server.updateCode = 2
        server.updateName = "2.0"
        launch()
        val offer = app.getString(R.string.update_title)
        await("offer") { offer in dialogs() }
        TestEnv.dismissDialogs()
        launch()
        TestEnv.settle()
        assertEquals(1, dialogs().count { it == offer })

        // A minimum code of 2 turns the offer into a forced dialog that cannot be cancelled.
        server.updateMinCode = 2
        assertFalse(shadowOf(run { launch(); forcedUpdate() }).isCancelable)

        // Back at code 1 with no minimum, a manual check toasts that version 1.0 is current.
        server.updateCode = 1
        server.updateMinCode = 0
        TestEnv.dismissDialogs()
        TestEnv.settle()
        UpdateChecker.check(launch(), manual = true)
        await("up to date") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_up_to_date, "1.0") }
    }

    @Test fun aForcedUpdateReturnsAfterTheActivityUnderItsDialogIsDestroyed() {
        server.updateCode = 2
        server.updateMinCode = 2
        // Kept as a controller so this activity can be destroyed while its dialog is still open.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        forcedUpdate()
        // Rotation destroys the activity with its dialog still open: no dismissal is reported.
        first.destroy()
        launch()
        // Two forced dialogs in total show that the new launch presented it again instead of
        // treating it as still on screen.
        await("forced again") { dialogs().count { it == app.getString(R.string.update_required_title) } == 2 }
    }

    // One download a test: the host caches what it parsed of a path, and every download has the same path.
    @Test fun anotherAppsPackageIsRefused() = assertEquals(app.getString(R.string.update_bad_file), download(apk("com.example.other", 2)))

    @Test fun anOlderVersionIsRefused() = assertEquals(app.getString(R.string.update_bad_file), download(apk(app.packageName, 1)))

    @Test fun aGoodApkReachesTheInstallerThroughTheFileProvider() {
        val main = launch()
        assertEquals(null, download(apk(app.packageName, 2), main))
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://${app.packageName}.fileprovider/updates/HRMS-Mobile.apk", install.data.toString())
    }

    /**
     * Waits for the forced dialog, then takes the newest matching title in dialogs() and returns
     * the shown dialog at the same index.
     */
    private fun forcedUpdate(): AlertDialog {
        val required = app.getString(R.string.update_required_title)
        await("forced update") { required in dialogs() }
        return ShadowDialog.getShownDialogs()[dialogs().lastIndexOf(required)] as AlertDialog
    }

    /** Accepts a forced update of [file]; the toast it ends with, or null when the installer was started. */
    private fun download(file: File, main: MainActivity = launch()): String? {
        // Code and minimum 2 force the update. Install permission is granted, so the only outcomes
        // are a refusal toast or the installer.
        server.updateCode = 2
        server.updateMinCode = 2
        server.apkFile = file
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Toasts are reset so the returned text can only come from this download.
        ShadowToast.reset()
        UpdateChecker.check(main, manual = false)
        forcedUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A refused file ends with a toast. A good file starts an ACTION_VIEW with no toast, so
        // the result is null.
        await("download") { ShadowToast.shownToastCount() > 0 || shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun notificationPermissionIsAskedOnceAWeek() {
        launch()
        // Two launches in a row show the notification prompt only once.
        launch()
        assertEquals(1, dialogs().count { it == app.getString(R.string.perm_notif_title) })
    }

    @Test fun bootReArmsTheCachedScheduleWithoutTheServer() {
        Reminders.sync(app)
        val armed = TestEnv.alarms.size
        assertTrue(armed > 0)
        // A reboot drops every alarm.
        TestEnv.alarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        // With the server stopped, re-arming can only use the cached schedule.
        server.stop()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await("re-armed") { TestEnv.alarms.size == armed }
    }

    /** An APK as the update server would serve it, packaged by the build's aapt. */
    private fun apk(pkg: String, versionCode: Int): File {
        // Builds a minimal package holding only a manifest. versionName follows the code, so 2
        // gives "2.0".
        val dir = Files.createTempDirectory("apk").toFile()
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="$pkg" android:versionCode="$versionCode" android:versionName="$versionCode.0"/>""")
        val out = File(dir, "app.apk")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
        // aapt must exit with 0, or the test fails before any download starts.
        assertEquals(0, aapt.waitFor())
        return out
    }
}
