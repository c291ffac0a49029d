/*
 * Drives the activation screen with a fixed ANDROID_ID, so the phone code is known in advance.
 * open() builds MainActivity and waits until its automatic licence check has ended, and each test
 * then taps buttons and checks the clipboard, the started intent or the shown text.
 */
package com.og.callrecording

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @Before
    fun setUp() {
        // phoneCode upper-cases this id and joins its groups of four with dashes, giving
        // 3FFE-83BE-CA65-6DC9 as asserted below.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3ffe83beca656dc9")
    }

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        idleUntil { !activity.checking }
    }

    @Test
    fun showsTheCodeAndCopiesAndSendsIt() {
        val activity = open()
        val screen = activity.rootLayout
        assertTrue(screenText(screen).contains("3FFE-83BE-CA65-6DC9"))

        // Copy runs CodeShareTask's kind 0 path, which puts the bare code on the clipboard.
        tapTarget(screen, "Copy").performClick()
        assertEquals("3FFE-83BE-CA65-6DC9", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        // Send builds an ACTION_SEND intent aimed at com.whatsapp, with the code inside its text.
        tapTarget(screen, "Send").performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("3FFE-83BE-CA65-6DC9"))
    }

    @Test
    fun checkAgainShowsTheServersAnswerAndOffline() {
        val server = startLicenseServer()
        val activity = open()
        // The automatic check on resume keeps quiet.
        assertNull(activity.statusMessage)

        // A tap checks with force set, so the answer becomes the status message; the expected text
        // is StatusLoader's message for INACTIVE.
        tapTarget(activity.rootLayout, "I've paid — check again").performClick()
        assertTrue(screenText(activity.rootLayout).contains("Checking…"))
        idleUntil { !activity.checking }
        assertTrue(screenText(activity.rootLayout).contains("Not activated yet"))

        // With the server stopped, the connection fails before a status line arrives, giving
        // ErrorState(true) and the offline message while the activation screen stays.
        server.stop(0)
        tapTarget(activity.rootLayout, "I've paid — check again").performClick()
        idleUntil { !activity.checking }
        assertTrue(screenText(activity.rootLayout).contains("offline"))
        assertTrue(screenText(activity.rootLayout).contains("Activate CallOG"))
    }
}
