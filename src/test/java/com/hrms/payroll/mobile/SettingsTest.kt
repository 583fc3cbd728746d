package com.hrms.payroll.mobile

import android.view.View
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.hrms.payroll.mobile.TestEnv.app
import com.hrms.payroll.mobile.TestEnv.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.HrmsServer

/** The settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var server: HrmsServer

    @Before fun setUp() {
        server = TestEnv.connect()
    }

    @After fun tearDown() = server.stop()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test fun rowsShowTheSettingsAndVibrateStartsANewChannelGeneration() {
        val s = open()
        assertEquals(server.url(), s.findViewById<TextView>(R.id.serverValue).text.toString())
        assertEquals(NotifPrefs.soundTitle(app), s.findViewById<TextView>(R.id.soundValue).text.toString())
        assertEquals(app.getString(R.string.settings_update_value, "1.0"), s.findViewById<TextView>(R.id.updateValue).text.toString())
        val vibrate = s.findViewById<SwitchMaterial>(R.id.vibrateSwitch)
        assertTrue(vibrate.isChecked)

        val generation = NotifPrefs.generation(app)
        vibrate.performClick()
        assertFalse(NotifPrefs.vibrate(app))
        assertEquals(generation + 1, NotifPrefs.generation(app))

        s.findViewById<View>(R.id.rowUpdate).performClick()
        await("manual check") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_unavailable) }
    }

    @Test fun testNotificationIsSentOrExplainedWhenBlocked() {
        val s = open()
        s.findViewById<View>(R.id.testButton).performClick()
        assertEquals(app.getString(R.string.settings_test_blocked_title), TestEnv.dialogs().last())

        TestEnv.allowNotifications()
        s.findViewById<View>(R.id.testButton).performClick()
        assertEquals(app.getString(R.string.settings_test_sent), ShadowToast.getTextOfLatestToast())
        assertTrue(TestEnv.notified(app.getString(R.string.settings_test_title)))
    }
}
