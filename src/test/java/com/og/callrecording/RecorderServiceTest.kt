package com.og.callrecording

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.accessibility.AccessibilityEvent
import app.core.Prefs
import app.core.RecordingStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.FileNotFoundException

/** The phone's call log and contacts, each knowing one caller, and for one test a full disk. */
class PhoneProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            if (uri.authority == CallLog.AUTHORITY) addRow(arrayOf("+15550123"))
            else if (uri.lastPathSegment == "+15550123") addRow(arrayOf("Alice Example"))
        }
    override fun insert(uri: Uri, values: ContentValues?) = Uri.withAppendedPath(uri, "7")
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException("No space left on device")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 1.also { deleted += uri }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri) = null

    companion object {
        val deleted = mutableListOf<Uri>()
    }
}

@RunWith(RobolectricTestRunner::class)
class RecorderServiceTest {
    private lateinit var service: RecorderService

    @Before
    fun setUp() {
        storeLicense()
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(PhoneProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(PhoneProvider::class.java, ContactsContract.AUTHORITY)
        service = Robolectric.setupService(RecorderService::class.java)
    }

    private fun event(mode: Int, pkg: String, vararg text: String) {
        service.getSystemService(AudioManager::class.java)!!.mode = mode
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg; this.text.addAll(text)
        })
    }

    private fun recordCall(mode: Int, pkg: String, vararg text: String): JSONObject {
        val before = RecordingStore.loadRecordingList(app).length()
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        event(mode, pkg, *text)
        assertEquals(1, notifications.allNotifications.size)
        event(AudioManager.MODE_NORMAL, pkg)
        assertEquals(0, notifications.allNotifications.size)
        idleUntil { RecordingStore.loadRecordingList(app).length() > before }
        return RecordingStore.loadRecordingList(app).getJSONObject(0)
    }

    private fun mediaRow(entry: JSONObject) = app.contentResolver.query(Uri.parse(entry.getString("uri")),
        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use {
        it.moveToFirst(); it.getString(0) to it.getInt(1)
    }

    @Test
    fun recordsAPhoneCallAndAWhatsAppCall() {
        val phone = recordCall(AudioManager.MODE_IN_CALL, "com.google.android.dialer")
        assertEquals(listOf("id", "uri", "start", "duration", "voip", "number", "name", "source", "peak"), phone.keys().asSequence().toList())
        assertEquals(phone.getLong("id"), phone.getLong("start"))
        assertEquals(listOf(false, "+15550123", "Alice Example", "auto", 0),
            listOf(phone.get("voip"), phone.get("number"), phone.get("name"), phone.get("source"), phone.get("peak")))
        val (phoneName, phonePending) = mediaRow(phone)
        assertTrue(phoneName, phoneName.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d Alice Example\\.m4a")))
        assertEquals(0, phonePending)

        Prefs(app).settings.edit().putString("source", "mic").commit()
        val whatsApp = recordCall(AudioManager.MODE_IN_COMMUNICATION, RecorderService.WHATSAPP, "Bob")
        assertEquals(listOf("WhatsApp", true, "", "Bob", "mic"),
            listOf(whatsApp.get("app"), whatsApp.get("voip"), whatsApp.get("number"), whatsApp.get("name"), whatsApp.get("source")))
        assertTrue(mediaRow(whatsApp).first.endsWith(" WhatsApp Bob.m4a"))
        assertEquals(2, RecordingStore.getExistingRecordings(app).size)
    }

    @Test
    fun recordsNothingWithRecordCallsOffOrWithoutTheLicence() {
        Prefs(app).settings.edit().putBoolean("record_calls", false).commit()
        event(AudioManager.MODE_IN_CALL, "com.google.android.dialer")
        assertNull(service.session)

        Prefs(app).settings.edit().putBoolean("record_calls", true).commit()
        storeLicense(System.currentTimeMillis() - 1000)
        event(AudioManager.MODE_IN_CALL, "com.google.android.dialer")
        assertNull(service.session)
    }

    @Test
    fun aFailedStartShowsInTheMainScreensBanner() {
        Robolectric.setupContentProvider(PhoneProvider::class.java, MediaStore.AUTHORITY)
        event(AudioManager.MODE_IN_CALL, "com.google.android.dialer")
        assertNull(service.session)
        assertEquals(1, PhoneProvider.deleted.size)
        assertEquals("No space left on device", app.getSharedPreferences("recordings", Context.MODE_PRIVATE).getString("last_error", null))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(screenText(main.rootLayout).contains("Last recording failed: No space left on device"))
    }
}
