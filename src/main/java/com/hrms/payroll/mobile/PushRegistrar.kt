package com.hrms.payroll.mobile

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Registers this device's FCM token with the backend so the server can push
 * notifications to it.
 *
 * No-op when Firebase isn't configured.
 */
object PushRegistrar {
    private const val FILE = "hrms_push"
    private const val KEY_TOKEN = "token"
    private const val KEY_LAST = "last_register_ms"
    private const val THROTTLE_MS = 5 * 60_000L

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun firebaseReady(c: Context): Boolean =
        FirebaseApp.getApps(c).isNotEmpty()

    /** Best-effort; failures to obtain the token are swallowed. */
    fun registerAsync(c: Context, token: String? = null, force: Boolean = false) {
        val app = c.applicationContext
        if (!firebaseReady(app)) return
        // Throttle repeat registrations unless forced.
        val now = System.currentTimeMillis()
        // A registration that succeeded in the last 5 minutes (300000 ms) skips the call, even
        // with a new token. KEY_LAST is written only on success, so failures retry next time.
        if (!force && now - prefs(app).getLong(KEY_LAST, 0L) < THROTTLE_MS) return

        if (token != null) {
            send(app, token)
            return
        }
        // getInstance() can throw when messaging is not set up. A failed token task has no
        // listener and is dropped silently.
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { t -> if (t != null) send(app, t) }
        } catch (_: Exception) {
            // Firebase messaging unavailable; skip.
        }
    }

    fun send(app: Context, token: String) {
        // Off the main thread.
        Thread {
            val r = ServerApi.call(
                app, "register_device_token",
                mapOf("token" to token),
            )
            if (r is ServerApi.Result.Ok) {
                prefs(app).edit()
                    .putString(KEY_TOKEN, token)
                    .putLong(KEY_LAST, System.currentTimeMillis())
                    .apply()
                // Bind crash reports to the user id the server returns.
                val userId = r.data.optInt("user_id", 0)
                if (userId > 0) CrashReporting.setUser(app, userId.toString())
            }
        }.start()
    }

    /** Detach this device's push token before the session is destroyed. */
    fun unregisterAsync(c: Context, then: () -> Unit) {
        val app = c.applicationContext
        val token = prefs(app).getString(KEY_TOKEN, null)
        // Local state is cleared before the server call. Even if unregistering fails, the next
        // registerAsync is not throttled and no token is kept.
        prefs(app).edit().remove(KEY_TOKEN).putLong(KEY_LAST, 0L).apply()
        CrashReporting.setUser(app, null)

        Thread {
            if (token != null) {
                ServerApi.call(app, "unregister_device_token",
                    mapOf("token" to token), timeoutMs = 4000)
            }
            // then() always runs on the main thread once the call returns or times out after 4 s,
            // whatever its result.
            Handler(Looper.getMainLooper()).post { then() }
        }.start()
    }
}
