package com.hrms.payroll.mobile

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.hrms.payroll.mobile.TestEnv.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** Connecting, the cold start, the web screen and changing server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var server: HrmsServer? = null

    @Before fun setUp() = TestEnv.initWorkManager()

    @After fun tearDown() {
        server?.stop()
        TestEnv.endFirebase()
    }

    @Test fun connectNormalizesTheUrlAndASavedUrlSkipsTheScreen() {
        val a = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        val input = a.findViewById<TextInputEditText>(R.id.urlInput)
        val connect = a.findViewById<MaterialButton>(R.id.connectButton)
        connect.performClick()
        assertEquals(app.getString(R.string.server_config_error_empty), ShadowToast.getTextOfLatestToast())
        input.setText("https://")
        connect.performClick()
        assertEquals(app.getString(R.string.server_config_error_invalid), ShadowToast.getTextOfLatestToast())
        assertNull(Prefs.getBaseUrl(app))

        input.setText(" hrms.example.com// ")
        connect.performClick()
        assertEquals("https://hrms.example.com", Prefs.getBaseUrl(app))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)

        val again = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test fun launcherShowsTheBrandAndColdStartAppliesTheCachedFirebase() {
        val s = TestEnv.connect().also { server = it }
        s.firebaseJson = TestEnv.FIREBASE
        FirebaseConfig.refreshAsync(app)
        TestEnv.await("org name") { Brand.orgName(app) == "Acme" && FirebaseConfig.cached(app, s.url()) != null }
        TestEnv.endFirebase()

        (app as HrmsApp).onCreate()
        assertEquals("hrms-acme", com.google.firebase.FirebaseApp.getInstance().options.projectId)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component?.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals("Acme HRMS", splash.findViewById<TextView>(R.id.splashName).text.toString())
        assertEquals(ConnectActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test fun webScreenLoadsTheServerOrThePathAndShowsLoadErrors() {
        val s = TestEnv.connect().also { server = it }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val web = main.findViewById<WebView>(R.id.webView)
        assertEquals(s.url(), shadowOf(web).lastLoadedUrl)

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(Reminders.EXTRA_PATH, Reminders.ATTENDANCE_PATH))
        assertEquals(s.url() + Reminders.ATTENDANCE_PATH, shadowOf(web).lastLoadedUrl)
        val opened = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(Reminders.EXTRA_PATH, "/dashboard/self/my_dashboard")).setup().get()
        assertEquals(s.url() + "/dashboard/self/my_dashboard", shadowOf(opened.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(s.url())
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val lookup = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        shadowOf(web).webViewClient.onReceivedError(web, request, lookup)
        val error = main.findViewById<View>(R.id.errorView)
        assertEquals(View.VISIBLE, error.visibility)
        main.findViewById<MaterialButton>(R.id.retryButton).performClick()
        assertEquals(View.GONE, error.visibility)
        assertEquals(main.getString(R.string.nav_change_server), main.findViewById<MaterialButton>(R.id.changeServerButton).text.toString())
    }

    @Test fun changingServerRelaunchesAtTheSplashWithNothingSaved() {
        server = TestEnv.connect()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<MaterialButton>(R.id.changeServerButton).performClick()
        val confirm = ShadowDialog.getShownDialogs().last { it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.confirm_change_server) }
        (confirm as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var relaunch: Intent? = null
        TestEnv.await("relaunch") { relaunch = relaunch ?: shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == SplashActivity::class.java.name }; relaunch != null }
        assertTrue(relaunch!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(Prefs.getBaseUrl(app))
        assertNull(CookieManager.getInstance().getCookie(server!!.url()))
        assertTrue(main.isFinishing)
    }
}
