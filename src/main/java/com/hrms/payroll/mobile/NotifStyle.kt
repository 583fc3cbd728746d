package com.hrms.payroll.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Maps a push notification's channel + title to a "look": status colour, a
 * matching emoji for the title, a topic label, a circular coloured large icon,
 * and a contextual action label. The title is matched on its English text.
 */
object NotifStyle {

    private const val GREEN = 0xFF16A34A.toInt()
    private const val RED = 0xFFDC2626.toInt()
    private const val ORANGE = 0xFFEA580C.toInt()
    private const val BLUE = 0xFF2563EB.toInt()
    private const val PINK = 0xFFDB2777.toInt()

    enum class Topic { LEAVE, TA, REIMBURSEMENT, ATTENDANCE, PUNCH, REMINDER, BIRTHDAY, GENERAL }
    enum class Status { PENDING, APPROVED, REJECTED, INFO }

    class Look(
        val topic: Topic,
        val status: Status,
        val color: Int,
        val emoji: String,
        @DrawableRes val glyph: Int,
        val glyphInset: Float,
        val label: String,
        val actionLabel: String?,
    )

    /**
     * Code points above 0xFFFF become a surrogate pair, so 0x1F334 gives a two-char string while
     * 0x2705 gives one.
     */
    private fun emoji(codePoint: Int): String = String(Character.toChars(codePoint))

    fun classify(c: Context, channel: String, title: String): Look {
        val t = title.lowercase()

        // First match wins, so order matters: channel beats title text, and a title with both
        // "signed in" and "leave" is PUNCH, not LEAVE.
        val topic = when {
            channel == AppNotifications.CHANNEL_BIRTHDAY -> Topic.BIRTHDAY
            channel == AppNotifications.CHANNEL_REMINDERS -> Topic.REMINDER
            t.contains("signed in") || t.contains("signed out") -> Topic.PUNCH
            t.contains("leave") -> Topic.LEAVE
            t.contains("reimburs") -> Topic.REIMBURSEMENT
            // "ta " needs the trailing space so words merely starting with "ta" are not matched.
            t.startsWith("ta ") || t.contains("ta request") -> Topic.TA
            t.contains("regulariz") || t.contains("attendance") -> Topic.ATTENDANCE
            else -> Topic.GENERAL
        }

        val decisionTitle = topic == Topic.LEAVE || topic == Topic.TA ||
            topic == Topic.REIMBURSEMENT || topic == Topic.ATTENDANCE

        // "reject" is tested first, so a title containing both "rejected" and "approved" counts as
        // REJECTED. Only decision topics fall back to PENDING.
        val status = when {
            t.contains("reject") -> Status.REJECTED
            t.contains("approved") || t.contains("paid") || t.contains("recorded") -> Status.APPROVED
            decisionTitle -> Status.PENDING
            else -> Status.INFO
        }

        // Birthday is pink; punch and reminder notifications are blue.
        // Otherwise approved is green, rejected red, and pending/info orange.
        val color = when {
            topic == Topic.BIRTHDAY -> PINK
            topic == Topic.PUNCH || topic == Topic.REMINDER -> BLUE
            status == Status.APPROVED -> GREEN
            status == Status.REJECTED -> RED
            else -> ORANGE
        }

        val itemEmoji = when {
            status == Status.APPROVED -> emoji(0x2705) // ✅
            status == Status.REJECTED -> emoji(0x274C) // ❌
            topic == Topic.LEAVE -> emoji(0x1F334)     // 🌴
            topic == Topic.TA || topic == Topic.REIMBURSEMENT -> emoji(0x1F4B0) // 💰
            topic == Topic.ATTENDANCE || topic == Topic.PUNCH -> emoji(0x1F558) // 🕘
            topic == Topic.REMINDER -> emoji(0x23F0) // ⏰
            topic == Topic.BIRTHDAY -> emoji(0x1F382) // 🎂
            else -> emoji(0x1F514)                     // 🔔
        }

        // Glyph drawn on the coloured circle. General notifications use the
        // app icon.
        val glyph: Int = when (topic) {
            Topic.LEAVE -> R.drawable.ic_nt_calendar
            Topic.TA, Topic.REIMBURSEMENT -> R.drawable.ic_nt_payments
            Topic.ATTENDANCE, Topic.PUNCH, Topic.REMINDER -> R.drawable.ic_nt_clock
            Topic.BIRTHDAY -> R.drawable.ic_nt_cake
            Topic.GENERAL -> R.drawable.ic_launcher_foreground
        }

        val label = c.getString(when (topic) {
            Topic.LEAVE -> R.string.nt_label_leave
            Topic.TA -> R.string.nt_label_ta
            Topic.REIMBURSEMENT -> R.string.nt_label_reimbursement
            Topic.ATTENDANCE -> R.string.nt_label_attendance
            Topic.PUNCH -> R.string.nt_label_punch
            Topic.REMINDER -> R.string.nt_label_reminder
            Topic.BIRTHDAY -> R.string.nt_label_birthday
            Topic.GENERAL -> R.string.nt_label_general
        })

        // Pending asks for review; decided requests offer to view, others to
        // open. Punch and reminder go to attendance. Birthday has no action.
        val actionRes = when {
            topic == Topic.BIRTHDAY -> null
            topic == Topic.PUNCH || topic == Topic.REMINDER -> R.string.nt_action_attendance
            status == Status.PENDING -> R.string.nt_action_review
            decisionTitle -> R.string.nt_action_view
            else -> R.string.nt_action_open
        }

        // The inset is a fraction of the icon size per side: 0.24 leaves the glyph the middle 52%,
        // and 0.04 lets the launcher foreground nearly fill the circle.
        return Look(topic, status, color, itemEmoji, glyph,
            if (topic == Topic.GENERAL) 0.04f else 0.24f, label,
            actionRes?.let { c.getString(it) })
    }

    /** Prefix the title with its emoji when it starts with a letter or digit. */
    fun withEmoji(title: String, look: Look): String =
        if (title.firstOrNull()?.isLetterOrDigit() == true) "${look.emoji} $title" else title

    // Small cache of generated bitmaps keyed by (colour, glyph).
    private val icons = HashMap<String, Bitmap>()

    /** The glyph on a solid coloured circle, used as the large icon. */
    @Synchronized
    fun largeIcon(c: Context, look: Look): Bitmap {
        // The inset is left out of the key because only GENERAL uses the launcher glyph, so the
        // glyph already fixes the inset.
        val key = "${look.color}|${look.glyph}"
        return icons.getOrPut(key) {
            // 64 dp in pixels, but at least 96: density 1.0 gives 96, and density 3.0 gives 192.
            val size = (64 * c.resources.displayMetrics.density).toInt().coerceAtLeast(96)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawCircle(
                size / 2f, size / 2f, size / 2f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = look.color },
            )

            val drawable = ContextCompat.getDrawable(c, look.glyph)?.mutate()
            // With no drawable the bitmap is just the coloured circle, and it is still cached.
            if (drawable != null) {
                val inset = (size * look.glyphInset).toInt()
                drawable.setBounds(inset, inset, size - inset, size - inset)
                drawable.draw(canvas)
            }
            bmp
        }
    }
}
