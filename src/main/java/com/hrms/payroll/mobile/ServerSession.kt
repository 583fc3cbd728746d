package com.hrms.payroll.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog

/**
 * One place that knows how to tear a session down: cancel reminders, reset the
 * birthday state and unregister this install from push.
 */
object ServerSession {

    /**
     * Cancel reminders, reset birthday state, then unregister this install and
     * run [then].
     */
    fun endUserSession(c: Context, then: () -> Unit) {
        Reminders.cancelAll(c)
        Birthday.reset(c)
        // Reminders and birthday state are cleared before unregistering, and then is handed to
        // unregisterAsync to call.
        PushRegistrar.unregisterAsync(c, then)
    }

    /**
     * Asks for confirmation, then ends the session, wipes all cookies and the
     * saved settings, and relaunches the app.
     */
    fun confirmChangeServer(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.confirm_change_server)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                endUserSession(activity) {
                    // This runs inside the endUserSession callback, so cookies and saved settings
                    // are wiped only after unregisterAsync invokes it.
                    CookieManager.getInstance().removeAllCookies(null)
                    Prefs.clear(activity)
                    // Relaunch the app in a fresh task.
                    activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                        ?.let { activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    // The relaunch intent opens a new cleared task, and finishAffinity closes the
                    // activities left in this one.
                    activity.finishAffinity()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
