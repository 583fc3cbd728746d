/*
 * Hosts the saved server in a WebView and starts the app's background work from it. onCreate reads
 * the base URL and hands over to ConnectActivity when none is saved. Otherwise it wires the
 * WebView clients, loads base plus an optional notification path, and starts the Firebase refresh,
 * the update check and the reminder sync. Each finished server page then triggers the birthday
 * check and another reminder sync. Cookies are flushed on every page finish and on pause.
 * openSystemScreen is shared with SettingsActivity for opening system settings screens.
 */
package com.hrms.payroll.mobile

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.hrms.payroll.mobile.databinding.ActivityMainBinding

/**
 * The web screen: the saved server in a WebView, opened at a notification's path when one is
 * given. It also starts the background jobs (branding and Firebase refresh, update check,
 * reminders, birthday wish) and asks, one prompt a launch, for what reminders need.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Saved server URL without any path. Every load is built on it, and onPageFinished uses it to
     * decide whether a page belongs to the server.
     */
    private lateinit var base: String

    /**
     * Registered at construction, because the Activity Result API requires registration before the
     * activity is started. The picked result goes to NotifPrefs.onSoundPicked.
     */
    private val soundPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        NotifPrefs.onSoundPicked(this, it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved server the activity hands over and returns before binding is set, so
        // nothing below runs.
        base = Prefs.getBaseUrl(this) ?: run {
            startActivity(Intent(this, ConnectActivity::class.java))
            finish()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Cookie acceptance is turned on explicitly. The flushes below write the cookies to
        // persistent storage.
        CookieManager.getInstance().setAcceptCookie(true)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.pageProgress.progress = newProgress
                // The bar shows while a page loads and is hidden once progress reaches 100.
                binding.pageProgress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                binding.swipeRefresh.isRefreshing = false
                // Flushing persists the cookies, so a login survives the process being killed.
                CookieManager.getInstance().flush()
                // A page of the server means a session: both calls throttle themselves.
                if (url.startsWith(base)) {
                    Birthday.checkAsync(this@MainActivity)
                    Reminders.syncAsync(this@MainActivity)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main page swaps in the error view. A failing image or script
                // leaves the page as it is.
                if (request.isForMainFrame) showError(true)
            }
        }
        binding.swipeRefresh.setOnRefreshListener { binding.webView.reload() }
        binding.retryButton.setOnClickListener {
            // The error view is hidden first so the reloaded page is visible again.
            showError(false)
            binding.webView.reload()
        }
        binding.changeServerButton.setOnClickListener { ServerSession.confirmChangeServer(this) }
        // Appends the notification's path to base: base B with path /dashboard/self/leave loads
        // B/dashboard/self/leave. With no extra, orEmpty loads base alone.
        binding.webView.loadUrl(base + intent.getStringExtra(Reminders.EXTRA_PATH).orEmpty())

        // The callback may arrive off the main thread. It hops to the UI thread and skips the pin
        // offer if the activity is already finishing or destroyed.
        FirebaseConfig.refreshAsync(this) {
            runOnUiThread { if (!isFinishing && !isDestroyed) Brand.offerPinShortcut(this) }
        }
        UpdateChecker.checkOnLaunch(this)
        // With reminders switched on, each launch enqueues the periodic job and also syncs at
        // once.
        if (Reminders.isEnabled(this)) {
            Reminders.enqueuePeriodicSync(this)
            Reminders.syncAsync(this)
        }
        promptOnce()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent. The page changes only when that intent
        // carries a path; otherwise the current page stays.
        setIntent(intent)
        intent.getStringExtra(Reminders.EXTRA_PATH)?.let { binding.webView.loadUrl(base + it) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, not just at launch; UpdateChecker decides whether a
        // check is due.
        UpdateChecker.checkIfDue(this)
    }

    override fun onPause() {
        super.onPause()
        // Flushes again on leaving, so cookies set since the last page finish are saved.
        CookieManager.getInstance().flush()
    }

    /**
     * The error view and the refresh container are shown alternately, never together.
     */
    private fun showError(on: Boolean) {
        binding.errorView.visibility = if (on) View.VISIBLE else View.GONE
        binding.swipeRefresh.visibility = if (on) View.GONE else View.VISIBLE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the WebView history first. Only when there is no history left does it ask
        // before leaving.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return
        }
        AlertDialog.Builder(this)
            .setMessage(R.string.confirm_exit)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- prompts: the first one due is shown, each at most once a week ----

    private fun promptOnce() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Only the first branch whose condition holds runs, in this order of priority. Each branch
        // marks itself prompted before showing, so dismissing with Not now still counts as
        // prompted.
        when {
            // The runtime notification permission exists only from API 33, so older devices skip
            // this branch.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Reminders.canNotify(this) && NotifPrefs.shouldPrompt(this, "notif") -> {
                NotifPrefs.markPrompted(this, "notif")
                val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                // Granted yet off means the app's notifications were switched off in settings.
                prompt(R.string.perm_notif_title, R.string.perm_notif_message,
                    if (granted) R.string.perm_notif_open_settings else R.string.perm_notif_continue) {
                    if (granted) openSystemScreen(this, Settings.ACTION_APP_NOTIFICATION_SETTINGS, false)
                    else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
                }.show()
            }
            // Both the due test and its marking live in Reminders, unlike the NotifPrefs keys used
            // by the other prompts.
            Reminders.shouldPromptExactAlarm(this) -> {
                Reminders.markExactAlarmPrompted(this)
                prompt(R.string.perm_alarm_title, R.string.perm_alarm_message, R.string.perm_alarm_allow) {
                    // This screen is opened with the package URI, unlike the other screens here.
                    openSystemScreen(this, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                }.show()
            }
            // The neutral button records the default as chosen, so soundChosen turns true and this
            // prompt stops. Not now leaves only the markPrompted throttle in force.
            !NotifPrefs.soundChosen(this) && NotifPrefs.shouldPrompt(this, "sound") -> {
                NotifPrefs.markPrompted(this, "sound")
                prompt(R.string.prompt_sound_title, R.string.prompt_sound_message, R.string.prompt_sound_choose) {
                    soundPicker.launch(NotifPrefs.soundPicker(this))
                }.setNeutralButton(R.string.prompt_sound_use_default) { _, _ -> NotifPrefs.markDefaultChosen(this) }
                    .show()
            }
            // Do Not Disturb policy access, opened without a package URI.
            !nm.isNotificationPolicyAccessGranted && NotifPrefs.shouldPrompt(this, "dnd") -> {
                NotifPrefs.markPrompted(this, "dnd")
                prompt(R.string.prompt_dnd_title, R.string.prompt_dnd_message, R.string.prompt_open_settings) {
                    openSystemScreen(this, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, false)
                }.show()
            }
            !power.isIgnoringBatteryOptimizations(packageName) && NotifPrefs.shouldPrompt(this, "battery") -> {
                NotifPrefs.markPrompted(this, "battery")
                prompt(R.string.prompt_battery_title, R.string.prompt_battery_message, R.string.prompt_open_settings) {
                    openSystemScreen(this, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                }.show()
            }
        }
    }

    /**
     * Returns the builder unshown, so a caller can add a neutral button before calling show. Not
     * now only dismisses.
     */
    private fun prompt(title: Int, message: Int, action: Int, onAction: () -> Unit): AlertDialog.Builder =
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(action) { _, _ -> onAction() }
            .setNegativeButton(R.string.perm_not_now, null)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Refused for good: the system no longer asks, so only the settings screen can turn it on.
        if (requestCode == REQ_NOTIF && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            openSystemScreen(this, Settings.ACTION_APP_NOTIFICATION_SETTINGS, false)
        }
    }

    companion object {
        /**
         * Request code used to recognise the notification permission result in
         * onRequestPermissionsResult.
         */
        private const val REQ_NOTIF = 1

        /** Opens a system settings screen for this app, by package URI where the screen takes one. */
        fun openSystemScreen(a: Activity, action: String, packageUri: Boolean = true) {
            // The package also goes in as an extra for screens that read EXTRA_APP_PACKAGE. Pass
            // packageUri false for screens that take no data URI.
            val i = Intent(action).putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
            if (packageUri) i.data = Uri.parse("package:${a.packageName}")
            // A screen this device lacks is skipped.
            runCatching { a.startActivity(i) }
        }
    }
}
