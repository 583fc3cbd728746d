package com.hrms.payroll.mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages and token rotations. New tokens are re-registered with the current server.
 */
class HrmsMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistrar.registerAsync(applicationContext, token, force = true)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only payloads arrive via the data map.
        val d = message.data
        // Messages without a title are ignored.
        val title = d["title"] ?: return
        val path = d["path"]
        // Masking to 31 bits keeps the ID a non-negative Int. Messages in separate milliseconds
        // get separate notifications instead of replacing one another.
        val id = (System.currentTimeMillis() and 0x7fffffff).toInt()
        AppNotifications.show(
            applicationContext, AppNotifications.CHANNEL_REQUESTS,
            title, d["body"].orEmpty(), path, id,
        )
    }
}
