package com.hrms.payroll.mobile

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Attendance sign-in/sign-out reminders: the server computes the expected
 * shifts and punches via `get_my_shift_reminders`; this object persists the
 * payload, arms alarms off the LOCAL cache (so toggling and booting work with
 * no network), and refreshes the local copy on a slow cadence.
 *
 * The schedule cache is written before scheduling, and the number of armed
 * alarm requests is capped at [MAX_ALARMS].
 */
object Reminders {
    private const val FILE = "hrms_reminders"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_ALARM_PROMPT = "alarm_prompt_ms"
    private const val KEY_CACHE = "schedule_json"   // last fetched get_my_shift_reminders payload
    private const val KEY_CODES = "alarm_codes"     // request codes armed last, for cancel-on-rearm
    private const val KEY_LAST_SYNC = "last_sync_ms"
    private const val SYNC_THROTTLE_MS = 10 * 60 * 1000L

    // Hard ceiling on concurrently-armed alarms; only the nearest events are kept.
    private const val MAX_ALARMS = 100

    // Writes of the cached schedule and the armed code set must not interleave:
    // a stale writer would clobber the code set and strand previously-armed
    // alarms. Process-wide lock.
    private val scheduleLock = Object()

    const val KIND_IN_PRE = "in_pre"
    const val KIND_IN_DUE = "in_due"
    const val KIND_IN_LATE = "in_late"
    const val KIND_OUT_DUE = "out_due"
    const val KIND_OUT_LATE = "out_late"

    private fun prefs(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // On by default.
    fun isEnabled(c: Context) = prefs(c).getBoolean(KEY_ENABLED, true)

    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(KEY_ENABLED, on).apply()
        if (on) {
            enqueuePeriodicSync(c)
            syncAsync(c, force = true)
        } else {
            cancelAll(c)
            WorkManager.getInstance(c).cancelUniqueWork("reminder_sync")
        }
    }

    // Notifications must be enabled for the app and, on Android 13+, the
    // POST_NOTIFICATIONS permission must be granted.
    fun canNotify(c: Context): Boolean =
        NotificationManagerCompat.from(c).let { nm ->
            nm.areNotificationsEnabled() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED)
        }

    /** True when exact alarms can fire on time (always true below Android 12). */
    fun canScheduleExact(c: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!am.canScheduleExactAlarms()) return false
        }
        return true
    }

    /** Gentle nudge cadence: one prompt per week while reminders are on and
     *  exact alarms are off. */
    fun shouldPromptExactAlarm(c: Context): Boolean =
        isEnabled(c) && !canScheduleExact(c) &&
            System.currentTimeMillis() - prefs(c).getLong(KEY_ALARM_PROMPT, 0L) > 7L * 24 * 3600 * 1000

    fun markExactAlarmPrompted(c: Context) {
        prefs(c).edit().putLong(KEY_ALARM_PROMPT, System.currentTimeMillis()).apply()
    }

    fun enqueuePeriodicSync(c: Context) {
        val req = PeriodicWorkRequestBuilder<ReminderSyncWorker>(6, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            "reminder_sync", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** Fire-and-forget throttled refresh; the network work is OFF the calling
     *  thread. */
    fun syncAsync(c: Context, force: Boolean = false) {
        val app = c.applicationContext
        if (!isEnabled(app)) return
        val now = System.currentTimeMillis()
        // The timestamp is written before the thread starts, so a second call inside the window
        // skips even while the first fetch is in flight. With force false and a sync 5 minutes
        // ago, 5 < 10 minutes, so nothing runs.
        if (!force && now - prefs(app).getLong(KEY_LAST_SYNC, 0L) < SYNC_THROTTLE_MS) return
        prefs(app).edit().putLong(KEY_LAST_SYNC, now).apply()
        // The application context is captured so the background thread holds no Activity.
        Thread { sync(app) }.start()
    }

    /** Persist a just-fetched payload and re-arm from it, serialised behind
     *  [scheduleLock] so every cache write re-arms. */
    fun applyFetched(c: Context, data: JSONObject) = synchronized(scheduleLock) {
        prefs(c).edit().putString(KEY_CACHE, data.toString()).apply()
        schedule(c, data)
    }

    /** Fetch the server schedule, persist it, then re-arm from it. On a failed
     *  refresh the existing alarms stay and the throttle is released so the
     *  next attempt retries immediately. */
    fun sync(c: Context) {
        if (!isEnabled(c)) { cancelAll(c); return }
        when (val r = fetch(c)) {
            is Fetch.Ok -> applyFetched(c, r.data)
            Fetch.LoggedOut -> cancelAll(c)            // genuinely logged out
            // Removing the timestamp reads as 0 in the throttle check, so the next syncAsync runs
            // at once.
            Fetch.Failed -> prefs(c).edit().remove(KEY_LAST_SYNC).apply()
        }
    }

    /** A typed result so callers can tell a signed-out user from a failed
     *  network call. */
    sealed class Fetch {
        class Ok(val data: JSONObject) : Fetch() {
            val days: JSONArray get() = data.getJSONArray("days")
            val settings: Settings get() = Settings.from(data.optJSONObject("settings"))
        }
        object LoggedOut : Fetch()
        object Failed : Fetch()
    }

    /** Fetch + parse only — no re-arm. Blocking network — call OFF the main thread. */
    fun fetch(c: Context): Fetch {
        val r = ServerApi.call(
            c, "get_my_shift_reminders", mapOf("days" to "3"))
        return when (r) {
            is ServerApi.Result.Ok -> if (r.data.has("days")) Fetch.Ok(r.data) else Fetch.Failed
            ServerApi.Result.LoggedOut -> Fetch.LoggedOut
            ServerApi.Result.Failed -> Fetch.Failed
        }
    }

    /** Server-provided reminder switch + minute offsets. */
    class Settings(
        val enabled: Boolean = true,
        val leadMin: Long = 10,
        val repeatMin: Long = 30,
        val outWindowMin: Long = 120,
    ) {
        companion object {
            fun from(o: JSONObject?): Settings =
                if (o == null) Settings()
                else Settings(
                    enabled = o.optBoolean("enabled", true),
                    // Clamp defensively: a malformed payload must not
                    // drive runaway alarm creation (huge lead/out-window).
                    leadMin = o.optLong("sign_in_lead_minutes", 10).coerceIn(0, 240),
                    repeatMin = o.optLong("repeat_minutes", 30).coerceIn(5, 240),
                    outWindowMin = o.optLong("sign_out_window_minutes", 120).coerceIn(0, 720),
                )
        }
    }

    private data class Event(
        val kind: String, val date: String, val atMs: Long,
        val shiftCode: String, val startMs: Long, val endMs: Long,
    )

    private fun buildEvents(days: JSONArray, cfg: Settings, nowMs: Long): List<Event> {
        val out = mutableListOf<Event>()
        val min = 60_000L
        for (i in 0 until days.length()) {
            val d = days.getJSONObject(i)
            // optBoolean defaults to false, so a day without "expected" gets no events.
            if (!d.optBoolean("expected")) continue
            val date = d.getString("date")
            val code = d.optString("shift_code", "")
            // Epoch seconds become milliseconds here, matching nowMs and the AlarmManager times.
            val start = d.getLong("start_epoch") * 1000L
            val end = d.getLong("end_epoch") * 1000L

            if (!d.optBoolean("signed_in")) {
                // A lead of 0 would land on the start time, so IN_PRE is skipped rather than
                // firing together with IN_DUE.
                if (cfg.leadMin > 0) addIfFuture(nowMs, out, date, code, start, end, KIND_IN_PRE, start - cfg.leadMin * min)
                addIfFuture(nowMs, out, date, code, start, end, KIND_IN_DUE, start)
                // Worked example: start 09:00, end 18:00, lead 10, repeat 30 gives IN_PRE at
                // 08:50, IN_DUE at 09:00, and IN_LATE from 09:30 to 17:30. The bound t < end
                // leaves 18:00 to OUT_DUE. Settings clamps repeat to at least 5, so t always
                // advances.
                var t = start + cfg.repeatMin * min
                while (t < end) { addIfFuture(nowMs, out, date, code, start, end, KIND_IN_LATE, t); t += cfg.repeatMin * min }
            }
            if (!d.optBoolean("signed_out")) {
                addIfFuture(nowMs, out, date, code, start, end, KIND_OUT_DUE, end)
                var t = end + cfg.repeatMin * min
                // This bound is inclusive: with end 18:00 and a 120-minute window, OUT_LATE fires
                // at 18:30, 19:00, 19:30 and 20:00.
                while (t <= end + cfg.outWindowMin * min) {
                    addIfFuture(nowMs, out, date, code, start, end, KIND_OUT_LATE, t); t += cfg.repeatMin * min
                }
            }
        }
        return out
    }

    private fun addIfFuture(
        nowMs: Long, out: MutableList<Event>, date: String, code: String,
        start: Long, end: Long, kind: String, at: Long,
    ) { if (at > nowMs) out.add(Event(kind, date, at, code, start, end)) }

    /** Arm alarms from a server payload under [scheduleLock]. */
    fun schedule(c: Context, data: JSONObject) = synchronized(scheduleLock) { scheduleLocked(c, data) }

    private fun scheduleLocked(c: Context, data: JSONObject) {
        // Cancel-then-arm is ONE uninterrupted locked sequence — previously
        // stored alarms are gone before new ones are armed. The code set is
        // written after the arming loop, including alarms armed before a
        // mid-loop failure.
        cancelAlarms(c)
        val cfg = Settings.from(data.optJSONObject("settings"))
        // Previous alarms were already cancelled and the code set removed above, so returning here
        // leaves nothing armed.
        if (!(isEnabled(c) && cfg.enabled)) return

        val days = data.getJSONArray("days")
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Without exact-alarm permission, alarms are still armed, but inexactly, and may fire
        // late.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()

        val codes = mutableSetOf<String>()
        val now = System.currentTimeMillis()
        // Nearest MAX_ALARMS events: take() after sortedBy so the kept set is
        // always the nearest events.
        val events = buildEvents(days, cfg, now).sortedBy { it.atMs }.take(MAX_ALARMS)
        for (e in events) {
            // Deterministic 32-bit code (stable across runs, so a re-arm
            // cancels exactly what was armed).
            val code = "${e.kind}|${e.date}|${e.atMs}".hashCode()
            val at = Intent(c, ReminderReceiver::class.java)
                .putExtra("kind", e.kind).putExtra("date", e.date).putExtra("shift", e.shiftCode)
                .putExtra("start", e.startMs).putExtra("end", e.endMs)
            // PendingIntent matching ignores extras, so the request code is what keeps each
            // event's alarm distinct. FLAG_UPDATE_CURRENT refreshes the extras when a code
            // repeats.
            val pi = PendingIntent.getBroadcast(
                c, code, at, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            try {
                if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.atMs, pi)
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.atMs, pi) // inexact
                // A code is recorded only after the alarm call returned, so the stored set never
                // lists an alarm that was not armed.
                codes.add(code.toString())
            } catch (ex: Exception) {
                // Stop arming; the alarms armed so far are still tracked, so a
                // later re-arm cancels them cleanly.
                CrashReporting.nonFatal(
                    c, "alarm|${ex.javaClass.simpleName}",
                    "Could not arm reminder alarm (${events.size} wanted, ${codes.size} armed): ${ex.message}", ex)
                break
            }
        }
        // An empty set is stored too, for example when every event is in the past.
        prefs(c).edit().putStringSet(KEY_CODES, codes).apply()

        // Clear stale notifications for days already signed in/out.
        for (i in 0 until days.length()) {
            val d = days.getJSONObject(i)
            // A day now signed in or out loses any reminder still on screen for it, even though no
            // alarms were armed for it.
            if (d.optBoolean("signed_in")) cancelNotification(c, true, d.getString("date"))
            if (d.optBoolean("signed_out")) cancelNotification(c, false, d.getString("date"))
        }
    }

    /** Re-arm from the last persisted server payload, without network. */
    fun rescheduleFromCache(c: Context) {
        val cached = prefs(c).getString(KEY_CACHE, null) ?: return
        // A cache missing "days" throws as well, and it is also skipped here.
        try { schedule(c, JSONObject(cached)) } catch (_: Exception) { /* corrupt cache — next sync rewrites it */ }
    }

    /** Cancel exactly the previously-armed codes — never blanket-cancels
     *  unrelated app alarms. */
    private fun cancelAlarms(c: Context) = synchronized(scheduleLock) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The lookup Intent has no extras. Because matching ignores extras, the component plus the
        // request code find the armed PendingIntent. scheduleLock is re-entrant, so callers
        // already holding it can call this.
        for (s in prefs(c).getStringSet(KEY_CODES, emptySet()) ?: emptySet()) {
            // FLAG_NO_CREATE: look up only — if it isn't registered there's
            // nothing to cancel.
            PendingIntent.getBroadcast(
                c, s.toInt(), Intent(c, ReminderReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                ?.also { am.cancel(it); it.cancel() }
        }
        prefs(c).edit().remove(KEY_CODES).apply()
    }

    fun cancelAll(c: Context) = synchronized(scheduleLock) {
        cancelAlarms(c)
        // Dropping the cache means a reboot or toggle re-arms nothing until a fresh sync. Dropping
        // the timestamp lets that sync run unthrottled.
        prefs(c).edit().remove(KEY_CACHE).remove(KEY_LAST_SYNC).apply()
    }

    // ---------- Notification side ----------

    private fun notificationId(signIn: Boolean, date: String) = ((if (signIn) "in|" else "out|") + date).hashCode()

    /**
     * The id depends only on direction and date, so each later reminder for the same day replaces
     * the earlier one. A cancel clears it whichever kind was shown.
     */
    fun cancelNotification(c: Context, signIn: Boolean, date: String) {
        NotificationManagerCompat.from(c).cancel(notificationId(signIn, date))
    }

    private fun clock(ms: Long): String {
        val f = SimpleDateFormat("hh:mm a", Locale.getDefault())
        // Times are formatted in this fixed zone whatever the device zone is, as a 12-hour clock
        // such as "09:00 AM".
        f.timeZone = java.util.TimeZone.getTimeZone("Asia/Kolkata")
        return f.format(Date(ms))
    }

    /** Genuine local notification. No-op when notifications can't be shown. */
    fun show(c: Context, kind: String, date: String, startMs: Long, endMs: Long) {
        if (!canNotify(c)) return
        AppNotifications.ensureChannels(c)
        // Kinds starting with "in_" share the sign-in notification id, and all others share the
        // sign-out id.
        val signIn = kind.startsWith("in_")
        // The else branch handles out_late and also any unrecognised kind.
        val (title, text) = when (kind) {
            KIND_IN_DUE -> c.getString(R.string.reminder_in_due_title) to
                c.getString(R.string.reminder_in_due_text, clock(startMs))
            KIND_IN_PRE -> c.getString(R.string.reminder_in_pre_title) to
                c.getString(R.string.reminder_in_pre_text, clock(startMs))
            KIND_OUT_DUE -> c.getString(R.string.reminder_out_due_title) to
                c.getString(R.string.reminder_out_due_text, clock(endMs))
            KIND_IN_LATE -> c.getString(R.string.reminder_in_late_title) to
                c.getString(R.string.reminder_in_late_text, clock(startMs))
            else -> c.getString(R.string.reminder_out_late_title) to
                c.getString(R.string.reminder_out_late_text, clock(endMs))
        }
        AppNotifications.show(
            c, AppNotifications.CHANNEL_REMINDERS, title, text,
            ATTENDANCE_PATH, notificationId(signIn, date), "reminder")
    }

    const val ATTENDANCE_PATH = "/dashboard/self/attendance"
    const val EXTRA_PATH = "path"
}
