package com.og.callrecording

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.core.RecordingStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    private val now = System.currentTimeMillis()

    private fun open() = Robolectric.buildActivity(RecordingsActivity::class.java).setup().get()

    private fun buttons(activity: RecordingsActivity, description: String) =
        activity.rootLayout.touchables.filter { it.contentDescription == description }

    @Test
    fun pagesHoldTenRowsUnderTheirDayHeadings() {
        val starts = (0 until 23).map { now - it * 8 * 3_600_000L }
        storeRecordings(*starts.toLongArray())
        val activity = open()
        val labels = starts.map { RecordingsActivity.formatDayLabel(it) }.toSet()
        for (page in 0 until 3) {
            // Each row stands under the heading of its own day, and each page starts with one.
            var heading: String? = null
            var rows = 0
            for (line in texts(activity.rootLayout)) {
                if (line in labels) heading = line
                if (line.startsWith("Ann ")) {
                    assertEquals(RecordingsActivity.formatDayLabel(line.removePrefix("Ann ").toLong()), heading)
                    assertEquals(starts[page * 10 + rows++], line.removePrefix("Ann ").toLong())
                }
            }
            assertEquals(if (page < 2) 10 else 3, rows)
            assertTrue(screenText(activity.rootLayout).contains("${page + 1} / 3"))
            assertEquals(page > 0, tapTarget(activity.rootLayout, "Newer").isEnabled)
            assertEquals(page < 2, tapTarget(activity.rootLayout, "Older ›").isEnabled)
            if (page < 2) tapTarget(activity.rootLayout, "Older ›").performClick()
        }
        tapTarget(activity.rootLayout, "Newer").performClick()
        assertTrue(screenText(activity.rootLayout).contains("2 / 3"))
        assertEquals(0, activity.scrollView.scrollY)

        buttons(activity, "Back").single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rowsShowTheCallerAppTimeDurationAndSilence() {
        storeRecordings(now)
        val list = RecordingStore.loadRecordingList(app)
        list.getJSONObject(0).put("name", "").put("number", "").put("duration", 3_725_000).put("peak", 0)
        RecordingStore.saveRecordingList(app, list)
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now))
        assertTrue(screenText(open().rootLayout).contains("U\nUnknown caller\nPhone · $time · 1:02:05\nMay be silent"))
    }

    @Test
    fun noRecordingsShowTheEmptyState() {
        assertTrue(screenText(open().rootLayout).contains("No recordings yet"))
    }

    @Test
    fun playShareAndDeleteOneRecording() {
        val stored = storeRecordings(*(0 until 23).map { now - it * 60_000L }.toLongArray())
        val uri = Uri.parse(stored[0].getString("uri"))
        val activity = open()

        for (tap in listOf(tapTarget(activity.rootLayout, stored[0].getString("name")), buttons(activity, "Play")[0])) {
            tap.performClick()
            val play = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, uri, "audio/mp4"), listOf(play.action, play.data, play.type))
        }
        buttons(activity, "Share")[0].performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(uri, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        fun confirm(button: Int) {
            buttons(activity, "Delete")[0].performClick()
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        confirm(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(23, RecordingStore.getExistingRecordings(app).size)
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertEquals(22, RecordingStore.getExistingRecordings(app).size)
        assertFalse(app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst() })
        assertFalse(screenText(activity.rootLayout).contains(stored[0].getString("name")))
    }
}
