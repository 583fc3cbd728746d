package com.hrms.payroll.mobile

import android.app.Application

/** Applies any cached per-server Firebase config before the first Activity, so Crashlytics/FCM are live from cold start. */
class HrmsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs synchronously, so only the cached config is used and no network call is made.
        FirebaseConfig.applyCached(this)
    }
}
