package com.hrms.payroll.mobile

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the server's public white-label payload (unauthenticated: brand + the Firebase client
 * identifiers) and initializes the Firebase client for that server only.
 * Apps with no Firebase config on the server keep Crashlytics / push as no-ops.
 */
object FirebaseConfig {
    private const val FILE = "hrms_firebase"
    private fun prefs(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    /**
     * Config is keyed per base URL, so switching servers never reuses another server's Firebase
     * identifiers.
     */
    private fun key(baseUrl: String) = "cfg|$baseUrl"

    fun cached(c: Context, baseUrl: String): JSONObject? =
        prefs(c).getString(key(baseUrl), null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Synchronous, at startup — initializes from the last cached config (if any). */
    fun applyCached(c: Context) {
        val base = Prefs.getBaseUrl(c) ?: return
        apply(c, cached(c, base))
    }

    /** Background refresh: updates branding + Firebase client config, re-applies. */
    fun refreshAsync(c: Context, onDone: (() -> Unit)? = null) {
        // The application context avoids holding an Activity for the life of the thread.
        val app = c.applicationContext
        val base = Prefs.getBaseUrl(app) ?: return
        Thread {
            // On a fetch failure, branding and cached config stay as they were and onDone is not
            // called.
            val conf = fetch(base) ?: return@Thread
            Brand.update(app, base, conf.optString("org_name"))
            val fb = conf.optJSONObject("firebase")
            // The cache is removed when the server has no Firebase block, so the next cold start
            // does not re-initialize a stale app.
            prefs(app).edit().let { e ->
                val k = key(base)
                if (fb != null) e.putString(k, fb.toString()) else e.remove(k)
            }.apply()
            apply(app, fb)
            CrashReporting.setContext(app)
            // Keep this device's push token registered with the current server.
            if (fb != null) PushRegistrar.registerAsync(app, force = true)
            onDone?.invoke()
        }.start()
    }

    /**
     * Returns null on a network error, a non-200 status, malformed JSON or a missing result.data
     * object.
     */
    internal fun fetch(base: String): JSONObject? {
        val text = try {
            val conn = URL("$base/api/v1/app_config").openConnection() as HttpURLConnection
            // 10 s to connect and 10 s to read, at most, before null is returned.
            conn.connectTimeout = 10_000; conn.readTimeout = 10_000
            if (conn.responseCode != 200) { conn.disconnect(); return null }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { return null }
        return try { JSONObject(text).optJSONObject("result")?.optJSONObject("data") } catch (_: Exception) { null }
    }

    /**
     * Runs both at startup and from refresh threads, so deleting and re-initializing the default
     * app must not interleave.
     */
    @Synchronized
    private fun apply(c: Context, cfg: JSONObject?) {
        val existing = FirebaseApp.getApps(c).find { it.name == FirebaseApp.DEFAULT_APP_NAME }
        if (cfg == null) {
            // No Firebase for this server: drop any previously-initialized default app so a server-B
            // crash isn't misattributed to server A.
            if (existing != null) runCatching { existing.delete() }
            return
        }
        val opts = FirebaseOptions.Builder()
            .setProjectId(cfg.optString("project_id"))
            .setApplicationId(cfg.optString("application_id"))
            .setApiKey(cfg.optString("api_key"))
            .setGcmSenderId(cfg.optString("gcm_sender_id"))
            .build()
        if (existing != null) {
            // Firebase options are fixed once initialized, so a different server app needs the old
            // default app deleted first. The same config is a no-op.
            if (existing.options.projectId == opts.projectId &&
                existing.options.applicationId == opts.applicationId &&
                existing.options.apiKey == opts.apiKey) return
            // Drop the outgoing server's push token so messages stop routing to the old server.
            runCatching { FirebaseMessaging.getInstance().deleteToken() }
            runCatching { existing.delete() }
        }
        // initializeApp throws if a default app still exists, for example if delete failed, so the
        // failure is swallowed.
        runCatching { FirebaseApp.initializeApp(c.applicationContext, opts) }
        // Re-set the process-wide Crashlytics keys against the now-current default app.
        CrashReporting.setContext(c)
    }
}
