/*
 * WorkManager calls doWork off the main thread, and since it always returns success a failed sync
 * is never retried.
 */
package com.hrms.payroll.mobile

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

/** Refreshes the reminder state in the background. */
class ReminderSyncWorker(ctx: Context, params: WorkerParameters) :
    Worker(ctx, params) {
    override fun doWork(): Result {
        Reminders.sync(applicationContext)
        return Result.success()
    }
}
