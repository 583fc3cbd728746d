package com.hrms.payroll.mobile

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.URI

/**
 * Firebase Crashlytics: no-op when Firebase isn't initialized.
 * Adds white-label context keys (org/host/version) and lets us record non-fatal exceptions.
 */
object CrashReporting {
    private fun crashlytics(c: Context): FirebaseCrashlytics? {
        // Guard against getInstance throwing while no default FirebaseApp exists.
        if (FirebaseApp.getApps(c).isEmpty()) return null
        return runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()
    }

    fun setContext(c: Context) {
        val cr = crashlytics(c) ?: return
        // Only the host of the saved URL is sent. An unparsable URL reports "unknown".
        cr.setCustomKey("server_host", Prefs.getBaseUrl(c)?.let { runCatching { URI(it).host }.getOrNull() } ?: "unknown")
        cr.setCustomKey("org", Brand.orgName(c) ?: "unknown")
        cr.setCustomKey("app_name", Brand.appName(c))
        cr.setCustomKey("app_version", runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrDefault("unknown") ?: "unknown")
    }

    /**
     * A null user is sent as "", which clears the previously set ID.
     */
    fun setUser(c: Context, userId: String?) { crashlytics(c)?.setUserId(userId ?: "") }

    private val reportedOnce = HashSet<String>()

    /** Records a caught exception as a non-fatal; [key] dedupes (once per process lifetime per key). */
    @Synchronized
    fun nonFatal(c: Context, key: String, message: String, cause: Throwable? = null) {
        // The key is consumed even when Firebase is not initialized, so that report is dropped for
        // the rest of the process.
        if (!reportedOnce.add(key)) return
        val cr = crashlytics(c) ?: return
        cr.log(message)
        cr.recordException(cause ?: RuntimeException(message))
    }
}
