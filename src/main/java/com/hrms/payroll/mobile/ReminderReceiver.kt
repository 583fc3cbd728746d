/*
 * Handles an attendance reminder alarm by reading its kind, date and time window from the intent,
 * then checking fresh server state on a background thread before showing or cancelling the
 * reminder. A logged-out fetch or disabled settings cancel every reminder, and a failed fetch
 * still shows this one.
 */
package com.hrms.payroll.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles an attendance-reminder alarm: fetches the latest state, then shows or cancels the reminder. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without a kind or date are dropped silently, while a missing start or end
        // becomes 0.
        val kind = intent.getStringExtra("kind") ?: return
        val date = intent.getStringExtra("date") ?: return
        val start = intent.getLongExtra("start", 0L)
        val end = intent.getLongExtra("end", 0L)
        val app = context.applicationContext

        if (!Reminders.isEnabled(app)) return

        // goAsync keeps the broadcast alive after onReceive returns, and finish must run once, so
        // it sits in the finally block.
        val pending = goAsync()
        Thread {
            try {
                // Kinds starting with "in_" are sign-in reminders, and every other kind counts as
                // sign-out.
                val signIn = kind.startsWith("in_")
                when (val r = Reminders.fetch(app)) {
                    is Reminders.Fetch.LoggedOut -> Reminders.cancelAll(app)
                    is Reminders.Fetch.Failed -> {
                        // Fetch failed: show the reminder anyway rather than skip it.
                        Reminders.show(app, kind, date, start, end)
                    }
                    is Reminders.Fetch.Ok -> {
                        if (!r.settings.enabled) {
                            Reminders.cancelAll(app)
                        } else {
                            val day = (0 until r.days.length())
                                .map { r.days.getJSONObject(it) }
                                .lastOrNull { it.optString("date") == date }
                            // For example, a sign-out reminder on an expected day with signed_in
                            // true and signed_out false is shown, and once signed_out is true it
                            // is cancelled.
                            val relevant = day != null && day.optBoolean("expected") && when {
                                signIn -> !day.optBoolean("signed_in")
                                else -> day.optBoolean("signed_in") && !day.optBoolean("signed_out")
                            }
                            if (relevant) {
                                Reminders.show(app, kind, date, start, end)
                            } else {
                                Reminders.cancelNotification(app, signIn, date)
                            }
                            Reminders.applyFetched(app, r.data)
                        }
                    }
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
