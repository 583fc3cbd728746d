package com.hrms.payroll.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.result.ActivityResult

/** Device-local notification preferences + prompt throttling flags. */
object NotifPrefs {
    private const val FILE = "hrms_notif"
    private fun prefs(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    // Bumped on every sound / vibration / DND change.
    fun generation(c: Context) = prefs(c).getInt("gen", 3)
    /**
     * Returns an uncommitted editor. Callers chain their own change onto it and apply both in one
     * write.
     */
    private fun bump(c: Context) = prefs(c).edit().putInt("gen", generation(c) + 1)

    // --- notification sound ---

    /** Whether the chosen sound is the built-in default, not a custom pick. */
    fun isDefaultSound(c: Context): Boolean = prefs(c).getString("sound", null).isNullOrEmpty()

    /** The user-chosen ringtone URI, or the phone's default notification sound when none is saved. */
    fun soundUri(c: Context): Uri {
        val saved = prefs(c).getString("sound", null)
        return if (saved.isNullOrEmpty()) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else Uri.parse(saved)
    }

    fun soundTitle(c: Context): String? {
        val current = runCatching { RingtoneManager.getRingtone(c, soundUri(c))?.getTitle(c) }.getOrNull()
        return if (isDefaultSound(c)) {
            // Default titles that already start with "Default" are shown as-is rather than wrapped
            // again.
            if (current?.startsWith("Default") == true) current else c.getString(R.string.settings_sound_default, current ?: c.getString(R.string.settings_sound_phone_default))
        } else (current.takeUnless { it.isNullOrBlank() } ?: c.getString(R.string.settings_sound_custom))
    }

    /** Whether the user has actively made a sound choice (picker or "Use default"). */
    fun soundChosen(c: Context): Boolean = prefs(c).getBoolean("sound_chosen", false)
    /**
     * Records the choice without a bump, because the sound itself does not change.
     */
    fun markDefaultChosen(c: Context) { prefs(c).edit().putBoolean("sound_chosen", true).apply() }
    fun setSound(c: Context, uri: Uri?) {
        // A null URI is stored as "", which isDefaultSound treats as the default sound.
        bump(c).putString("sound", uri?.toString().orEmpty()).putBoolean("sound_chosen", true).apply()
    }

    /** The system ringtone picker for notification sounds, with the current sound checked. */
    fun soundPicker(c: Context): Intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, c.getString(R.string.settings_sound_picker_title))
        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri(c))

    /** Saves the picker's choice; a cancelled picker changes nothing. */
    @Suppress("DEPRECATION")
    fun onSoundPicked(c: Context, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK)
            setSound(c, result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI))
    }

    fun vibrate(c: Context): Boolean = prefs(c).getBoolean("vibrate", true)
    fun setVibrate(c: Context, on: Boolean) { bump(c).putBoolean("vibrate", on).apply() }

    fun dndApplied(c: Context): Boolean = prefs(c).getBoolean("dnd_applied", false)
    fun setDndApplied(c: Context, applied: Boolean) { bump(c).putBoolean("dnd_applied", applied).apply() }

    // --- prompt throttling (at most once a week per key) ---

    fun shouldPrompt(c: Context, key: String): Boolean =
        System.currentTimeMillis() - prefs(c).getLong("prompt_$key", 0L) > 7L * 24 * 60 * 60 * 1000

    fun markPrompted(c: Context, key: String) {
        prefs(c).edit().putLong("prompt_$key", System.currentTimeMillis()).apply()
    }
}
