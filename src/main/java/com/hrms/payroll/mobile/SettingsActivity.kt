/*
 * Shows the app's settings and the state of its notifications; each row opens a picker, a system
 * screen or a check. onCreate only wires the clicks. onResume rereads every value from Prefs,
 * NotifPrefs, the notification and power managers and UpdateChecker. sendTest posts a real
 * notification, then inspects the channel and the active notifications to explain in a dialog why
 * it may not be seen or heard.
 */
package com.hrms.payroll.mobile

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.hrms.payroll.mobile.databinding.ActivitySettingsBinding

/** Server, notification sound and vibration, reliability state, app version and a test notification. */
class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding

    /**
     * The chosen sound is handled by NotifPrefs.onSoundPicked and appears in the row at the next
     * onResume.
     */
    private val soundPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        NotifPrefs.onSoundPicked(this, it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.settingsToolbar)
        supportActionBar?.setTitle(R.string.settings_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Changing the server first asks for confirmation through ServerSession.
        binding.rowServer.setOnClickListener { ServerSession.confirmChangeServer(this) }
        binding.rowSound.setOnClickListener { soundPicker.launch(NotifPrefs.soundPicker(this)) }
        binding.vibrateSwitch.setOnCheckedChangeListener { _, on ->
            // The refresh in onResume sets the switch too; only a real change starts a new channel generation.
            if (on != NotifPrefs.vibrate(this)) NotifPrefs.setVibrate(this, on)
        }
        binding.rowDnd.setOnClickListener {
            MainActivity.openSystemScreen(this, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, false)
        }
        binding.rowBattery.setOnClickListener {
            MainActivity.openSystemScreen(this, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, false)
        }
        binding.rowSystem.setOnClickListener { openNotificationSettings() }
        // A manual check also reports when the app is already up to date.
        binding.rowUpdate.setOnClickListener { UpdateChecker.check(this, manual = true) }
        binding.testButton.setOnClickListener { sendTest() }
    }

    /** Refreshed on every return, so a change made in a system screen shows at once. */
    override fun onResume() {
        super.onResume()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The text stays empty when no server is saved.
        binding.serverValue.text = Prefs.getBaseUrl(this).orEmpty()
        binding.soundValue.text = NotifPrefs.soundTitle(this)
        binding.vibrateSwitch.isChecked = NotifPrefs.vibrate(this)
        binding.dndValue.setText(
            if (nm.isNotificationPolicyAccessGranted) R.string.settings_dnd_on else R.string.settings_dnd_off)
        binding.batteryValue.setText(
            if (power.isIgnoringBatteryOptimizations(packageName)) R.string.settings_battery_ok
            else R.string.settings_battery_restricted)
        // The installed version name is formatted into the row text.
        binding.updateValue.text = getString(R.string.settings_update_value, UpdateChecker.installedName(this))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun openNotificationSettings() =
        MainActivity.openSystemScreen(this, Settings.ACTION_APP_NOTIFICATION_SETTINGS, false)

    /** Posts a test notification on the requests channel, then tells whether it could be seen and heard. */
    private fun sendTest() {
        // With notifications blocked nothing is posted, and only this explanation gets a title.
        if (!Reminders.canNotify(this)) {
            explain(getString(R.string.settings_notifications_off), R.string.settings_test_blocked_title)
            return
        }
        AppNotifications.show(
            this, AppNotifications.CHANNEL_REQUESTS,
            getString(R.string.settings_test_title), getString(R.string.settings_test_text), null, TEST_ID,
        )
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is derived at run time by channelId, so the lookup uses the channel id the app
        // currently posts on.
        val channel = nm.getNotificationChannel(AppNotifications.channelId(this, AppNotifications.CHANNEL_REQUESTS))
        // Checks run in order: channel switched off, channel with no sound, notification missing
        // from the active ones. The success toast shows only when all three pass. A null channel
        // skips the first two checks.
        when {
            channel?.importance == NotificationManager.IMPORTANCE_NONE ->
                explain(getString(R.string.settings_test_category_off))
            channel != null && channel.sound == null -> explain(getString(R.string.settings_test_silent))
            // Checked right after posting, so a notification the system dropped is caught. On one
            // manufacturer an extra hint is appended after a blank line.
            nm.activeNotifications.none { it.id == TEST_ID } -> explain(
                getString(R.string.settings_test_not_shown) +
                    if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true))
                        "\n\n" + getString(R.string.settings_test_xiaomi) else "")
            else -> Toast.makeText(this, R.string.settings_test_sent, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every explanation offers to open the app's notification settings; the title is set only when
     * one is given.
     */
    private fun explain(message: String, title: Int? = null) {
        val b = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.settings_test_open) { _, _ -> openNotificationSettings() }
            .setNegativeButton(android.R.string.cancel, null)
        title?.let { b.setTitle(it) }
        b.show()
    }

    private companion object {
        /**
         * A fixed id lets the active-notification check find the test notification.
         */
        const val TEST_ID = 7100
    }
}
