package com.hrms.payroll.mobile

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows a birthday notification once per date when the server reports that it
 * is the logged-in employee's birthday. Server checks are throttled to one
 * every 30 minutes.
 */
object Birthday {

    private const val FILE = "hrms_birthday"
    private const val KEY_SHOWN = "shown_date"
    private const val KEY_CHECKED = "checked_ms"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val THROTTLE_MS = 30L * 60 * 1000
    /**
     * Makes sure only one server check runs at a time across callers.
     */
    private val inFlight = AtomicBoolean(false)

    private fun prefs(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Best-effort, non-blocking. Safe to call from anywhere after login. */
    fun checkAsync(c: Context) {
        val app = c.applicationContext
        val now = System.currentTimeMillis()
        // The time is stored only after a successful reply, so failed calls are retried on the
        // next call.
        if (now - prefs(app).getLong(KEY_CHECKED, 0L) < THROTTLE_MS) return
        if (!inFlight.compareAndSet(false, true)) return

        Thread {
            try {
                val result = ServerApi.call(app, "get_my_birthday_wish")
                if (result !is ServerApi.Result.Ok) return@Thread
                // Stores the time taken before the request was sent.
                prefs(app).edit().putLong(KEY_CHECKED, now).apply()

                if (!result.data.optBoolean("birthday")) return@Thread
                val date = result.data.optString("date")
                // Stops repeats within the same date string; an empty date never shows.
                if (date.isEmpty() || prefs(app).getString(KEY_SHOWN, null) == date) return@Thread

                // Uses the first whitespace-separated word. A blank name splits to one empty
                // string, which gives the untitled variant.
                val name = result.data.optString("name").trim().split(Regex("\\s+")).firstOrNull().orEmpty()
                val title = if (name.isNotEmpty()) app.getString(R.string.birthday_title_named, name)
                            else app.getString(R.string.birthday_title)
                // The fixed ID 7001 replaces any earlier birthday notification. The date is marked
                // shown even if show posted nothing.
                AppNotifications.show(
                    app, AppNotifications.CHANNEL_BIRTHDAY, title,
                    app.getString(R.string.birthday_text),
                    "/dashboard/self/my_dashboard", 7001,
                )
                prefs(app).edit().putString(KEY_SHOWN, date).apply()
            } finally {
                // Released even when the call throws, so later checks aren't blocked forever.
                inFlight.set(false)
            }
        }.start()
    }

    /** Clear the check throttle so the next [checkAsync] asks the server again. */
    fun reset(c: Context) = prefs(c.applicationContext).edit().putLong(KEY_CHECKED, 0L).apply()
}
