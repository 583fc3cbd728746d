package com.hrms.payroll.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Channel wiring: all channel handling lives here.
 *
 * Channel IDs are versioned ("<base>_gN"): Android never updates an existing
 * channel's sound/vibration, so a settings change makes future posts land on a
 * new channel. Stale IDs of each base are deleted on every run so upgraders
 * don't keep both.
 */
object AppNotifications {

    /** Mask for action-button request codes: `id xor mask` never equals the
     *  body's own request code (== id), so the two PendingIntents stay distinct. */
    private const val ACTION_CODE_MASK = 0x2A5A5A5A

    const val CHANNEL_REQUESTS = "requests_approvals"
    const val CHANNEL_BIRTHDAY = "birthday"
    const val CHANNEL_REMINDERS = "attendance_reminders"

    private val BASES = listOf(CHANNEL_REQUESTS, CHANNEL_BIRTHDAY, CHANNEL_REMINDERS)

    /** The channel to post to, tagged with the current settings generation. */
    fun channelId(c: Context, base: String) = "${base}_g${NotifPrefs.generation(c)}"

    /** Alert channel with the user's sound and vibration settings. Requires Android O. */
    fun alertChannel(
        id: String,
        name: String,
        importance: Int,
        desc: String?,
        sound: Uri,
        vibrate: Boolean,
        bypassDnd: Boolean,
    ): NotificationChannel {
        // NotificationChannel exists only from Android O, so an older SDK fails here with
        // IllegalArgumentException instead of a missing-class crash.
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        return NotificationChannel(id, name, importance).apply {
            description = desc
            setSound(
                sound,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(vibrate)
            // Timings are in ms: start at once, buzz 300, pause 200, buzz 300.
            if (vibrate) vibrationPattern = longArrayOf(0, 300, 200, 300)
            if (bypassDnd) setBypassDnd(true)
        }
    }

    /** Create the current channels, delete other IDs of the same bases, and
     *  record whether Do Not Disturb access is granted. Idempotent. */
    fun ensureChannels(c: Context) {
        // Older releases have no channels; applyLegacyAlert puts sound and vibration on each
        // builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Persist the current grant state when it changed.
        val dnd = nm.isNotificationPolicyAccessGranted
        if (dnd != NotifPrefs.dndApplied(c)) NotifPrefs.setDndApplied(c, dnd)
        val sound = NotifPrefs.soundUri(c)
        val vibrate = NotifPrefs.vibrate(c)
        for (base in BASES) {
            val id = channelId(c, base)
            // Removes the bare base ID and every other "<base>_" ID. A new base must never start
            // with an existing base plus "_", or its channels would be deleted here.
            nm.notificationChannels
                .filter { it.id != id && (it.id == base || it.id.startsWith("${base}_")) }
                .forEach { nm.deleteNotificationChannel(it.id) }
            // An existing channel is kept as it is. Settings only take effect through a new
            // generation, which gives a new ID.
            if (nm.getNotificationChannel(id) != null) continue
            // The order is name, importance, description, bypass, matching ChannelSpec's fields.
            // Any base not matched above gets the reminder settings.
            val (name, importance, desc, bypass) = when (base) {
                // HIGH = heads-up banner.
                CHANNEL_REQUESTS -> ChannelSpec(
                    c.getString(R.string.requests_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                    c.getString(R.string.requests_channel_desc), false,
                )
                // DEFAULT (sound, no heads-up) — informational.
                CHANNEL_BIRTHDAY -> ChannelSpec(
                    c.getString(R.string.birthday_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT, null, false,
                )
                // HIGH, bypassing Do Not Disturb only while that access is granted.
                else -> ChannelSpec(
                    c.getString(R.string.reminder_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                    c.getString(R.string.reminder_channel_desc), dnd,
                )
            }
            nm.createNotificationChannel(
                alertChannel(id, name, importance, desc, sound, vibrate, bypass)
            )
        }
    }

    /**
     * Field order matters because ensureChannels destructures this positionally.
     */
    private data class ChannelSpec(
        val name: String, val importance: Int, val desc: String?, val bypassDnd: Boolean,
    )

    /** Pre-O has no channels: sound and vibration are set on the builder instead. */
    @Suppress("DEPRECATION")
    fun applyLegacyAlert(c: Context, b: NotificationCompat.Builder) {
        // On O and later the channel alone decides sound and vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return
        b.setSound(NotifPrefs.soundUri(c))
        if (NotifPrefs.vibrate(c)) b.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
    }

    /**
     * Post one configured notification into its group, plus a group summary
     * for two or more. No-op when app notifications are off.
     */
    fun show(
        c: Context, channel: String, title: String, text: String, path: String?, id: Int,
        category: String? = null,
    ) {
        if (!Reminders.canNotify(c)) return
        // Runs before channelId so the post never targets a channel that hasn't been created.
        ensureChannels(c)
        val look = NotifStyle.classify(c, channel, title)
        // There is one group per channel, e.g. "hrms_birthday".
        val group = GROUP_PREFIX + channel
        // The path rides in an extra for deep-linking.
        val tap = openIntent(c, path, id)
        val n = NotificationCompat.Builder(c, channelId(c, channel))
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(look.color)
            .setLargeIcon(NotifStyle.largeIcon(c, look))
            .setContentTitle(NotifStyle.withEmoji(title, look))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text).setSummaryText(look.label))
            // Birthday wishes never heads-up; the priority mirrors the channel importance.
            .setPriority(if (channel == CHANNEL_BIRTHDAY) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
            .setGroup(group)
            // The children alert; the group summary stays silent.
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setContentIntent(tap)
        if (category != null) n.setCategory(category)
        look.actionLabel?.let { label ->
            n.addAction(0, label, openIntent(c, path, id xor ACTION_CODE_MASK))
        }
        applyLegacyAlert(c, n)
        // This is thrown when notification permission is missing; the summary is skipped too.
        try { NotificationManagerCompat.from(c).notify(id, n.build()) }
        catch (_: SecurityException) { return }
        updateSummary(c, channel, group, look.color)
    }

    private fun openIntent(c: Context, path: String?, requestCode: Int): PendingIntent {
        val open = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // With a blank or null path no extra is sent, so MainActivity gets no deep link.
        if (!path.isNullOrBlank()) open.putExtra(Reminders.EXTRA_PATH, path)
        // Extras don't count when PendingIntents are matched. The request code keeps each
        // notification's path separate, and FLAG_UPDATE_CURRENT replaces the extras of a matching
        // one.
        return PendingIntent.getActivity(
            c, requestCode, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Maintain the group summary after posting: an inbox of the five newest
     * titles, or no summary when fewer than two notifications are in the group.
     */
    private fun updateSummary(c: Context, channel: String, group: String, color: Int) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // IDs are 8001 plus the channel's index, so 8001–8003. Notification IDs must
        // avoid this range.
        val summaryId = SUMMARY_BASE + BASES.indexOf(channel)
        // Any failure to read the active notifications leaves the summary unchanged.
        val kids = try {
            nm.activeNotifications.filter {
                // The summary itself is excluded, so the count covers only the children.
                it.notification.group == group && it.id != summaryId
            }
        } catch (_: Exception) { return }
        // This also cancels a summary left over from an earlier post once the group shrinks.
        if (kids.size < 2) {  // a lone notification needs no summary.
            NotificationManagerCompat.from(c).cancel(summaryId)
            return
        }
        val inbox = NotificationCompat.InboxStyle()
        // Shows the five most recent by post time, newest first.
        kids.sortedByDescending { it.postTime }.take(5).forEach { sbn ->
            sbn.notification.extras.getCharSequence("android.title")?.let { inbox.addLine(it) }
        }
        val summary = NotificationCompat.Builder(c, channelId(c, channel))
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(color)
            .setContentTitle(c.getString(R.string.nt_summary_title, kids.size))
            .setStyle(inbox)
            .setGroup(group)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setContentIntent(openIntent(c, null, summaryId))
        try { NotificationManagerCompat.from(c).notify(summaryId, summary.build()) }
        catch (_: SecurityException) {}
    }

    private const val GROUP_PREFIX = "hrms_"
    private const val SUMMARY_BASE = 8001
}
