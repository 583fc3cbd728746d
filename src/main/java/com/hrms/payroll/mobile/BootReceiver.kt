/*
 * Re-arms reminder alarms from the cached schedule when the boot-completed broadcast arrives,
 * ignoring any other action and passing the application context.
 */
package com.hrms.payroll.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Alarms do not survive a reboot: re-arms the reminders from the cached schedule, with no network. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) Reminders.rescheduleFromCache(context.applicationContext)
    }
}
