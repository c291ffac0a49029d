/*
 * Runs the main screen with a stored licence and checks its status card, setup steps, recordings
 * card, microphone row and error banner. finishSetup grants the permissions and the battery
 * exemption the steps look for and, when asked, lists RecorderService among the enabled
 * accessibility services. Each open() builds a fresh activity, so a screen opened after a change
 * shows the new state.
 */
package com.og.callrecording

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.widget.Switch
import app.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = storeLicense()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun finishSetup(detection: Boolean) {
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        if (detection) Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services",
            "com.og.callrecording/com.og.callrecording.RecorderService")
    }

    @Test
    fun theStatusCardFollowsTheStepsAndTheRecordCallsSwitch() {
        // With nothing granted, all three steps are missing. The permissions and battery steps
        // make two, and enabling the accessibility service completes the third.
        assertTrue(screenText(open().rootLayout).contains("0 of 3 steps done"))
        finishSetup(detection = false)
        assertTrue(screenText(open().rootLayout).contains("2 of 3 steps done"))
        finishSetup(detection = true)
        val activity = open()
        assertTrue(screenText(activity.rootLayout).contains("LIVE\nRecording is on"))

        fun switch(activity: MainActivity) = activity.rootLayout.touchables.filterIsInstance<Switch>().single()
        // Clicking the switch flips it and runs RecordCallsListener, which stores record_calls as
        // false and rebuilds. A new activity reads the stored value, so its switch starts
        // unchecked.
        switch(activity).performClick()
        assertTrue(screenText(activity.rootLayout).contains("OFF\nRecording is paused"))
        assertFalse(Prefs(app).settings.getBoolean("record_calls", true))
        assertFalse(switch(open()).isChecked)
    }

    @Test
    fun eachMissingStepsButtonsDoTheirJob() {
        val activity = open()
        val screen = activity.rootLayout
        fun requested() = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        fun opened() = shadowOf(activity).nextStartedActivity.action

        // The three Allow buttons are told apart by index. Restricted settings and Open
        // Accessibility belong to the detection step, and each button either requests permissions
        // or starts a settings intent.
        tapTarget(screen, "Allow", 0).performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), requested())
        tapTarget(screen, "1 · Restricted settings").performClick()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", opened())
        tapTarget(screen, "2 · Open Accessibility").performClick()
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", opened())
        tapTarget(screen, "Allow", 1).performClick()
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", opened())
        tapTarget(screen, "Allow", 2).performClick()
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS), requested())
    }

    @Test
    fun theLibraryCardCountsRecordingsAndOpensThem() {
        assertTrue(screenText(open().rootLayout).contains("Recordings\nNone yet"))
        val now = System.currentTimeMillis()
        // Three start times, one minute, one hour and two hours before now; the card should then
        // count 3.
        storeRecordings(now - 60_000, now - 3_600_000, now - 7_200_000)
        val activity = open()
        assertTrue(screenText(activity.rootLayout).contains("3 saved · latest "))
        tapTarget(activity.rootLayout, "Recordings").performClick()
        assertEquals(RecordingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theMicrophoneRowShowsTheSourcePickedInItsDialog() {
        val activity = open()
        // With no source setting stored, the row shows the label for auto.
        assertTrue(screenText(activity.rootLayout).contains("Auto · change if recordings are silent"))
        tapTarget(activity.rootLayout, "Microphone").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // sourceLabels keeps insertion order, so item 2 is voice_communication's label. Clicking
        // it stores that key through the key list in the same order, and the row on the same
        // activity updates.
        assertEquals("Voice call", dialog.listView.adapter.getItem(2))
        shadowOf(dialog).clickOnItem(2)
        assertEquals("voice_communication", Prefs(app).settings.getString("source", null))
        assertTrue(screenText(activity.rootLayout).contains("Voice call · change if recordings are silent"))
    }

    @Test
    fun aStoredErrorShowsTheBanner() {
        // last_error is the key RecorderService writes when starting a recording fails; commit
        // writes it before the screen is opened.
        app.getSharedPreferences("recordings", Context.MODE_PRIVATE).edit().putString("last_error", "Storage is full").commit()
        assertTrue(screenText(open().rootLayout).contains("Last recording failed: Storage is full"))
    }
}
