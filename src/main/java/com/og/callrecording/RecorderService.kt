/*
 * Call detection, the accessibility service the main screen asks the user to turn on. The app asks
 * for no phone-state permission, so a call is told by the audio mode on each accessibility event:
 * MODE_IN_CALL is a phone call, MODE_IN_COMMUNICATION with WhatsApp's window last in front is a
 * WhatsApp call, and MODE_NORMAL ends the call. A call is recorded while the licence is active,
 * record_calls is on and the microphone is allowed: into a pending MediaStore row under
 * Recordings/CallOG, with a notification while it lasts. At the call's end MainTask finishes the
 * recording on a background thread, where CallRecorder names the file and lists it.
 */
package com.og.callrecording

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.provider.MediaStore
import android.view.accessibility.AccessibilityEvent
import app.core.AmplitudeSampler
import app.core.CallRecorder
import app.core.LicenseChecker
import app.core.MainTask
import app.core.Prefs
import app.core.RecorderFactory

class RecorderService : AccessibilityService() {
    /** The call being recorded, null between calls. */
    var session: CallRecorder? = null
    /** The package of the window last in front. */
    var frontPackage: String? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) frontPackage = event.packageName?.toString()
        when (getSystemService(AudioManager::class.java)!!.mode) {
            AudioManager.MODE_IN_CALL -> if (session == null) startRecording(false, null, null)
            // The call screen's title names the other side of a WhatsApp call.
            AudioManager.MODE_IN_COMMUNICATION -> if (session == null && frontPackage == WHATSAPP)
                startRecording(true, "WhatsApp", event.text.map { it.toString() }.firstOrNull { it.isNotBlank() && it != "WhatsApp" })
            AudioManager.MODE_NORMAL -> session?.let { call ->
                session = null
                getSystemService(NotificationManager::class.java)!!.cancel(NOTIFICATION_ID)
                Thread(MainTask(this, call)).start()
            }
        }
    }

    override fun onInterrupt() {
    }

    private fun startRecording(voip: Boolean, appName: String?, contactName: String?) {
        val settings = Prefs(this).settings
        if (!LicenseChecker.isLicenseActive(this) || !settings.getBoolean("record_calls", true) ||
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        val call = CallRecorder(this, voip, frontPackage, appName, if (voip) "voip" else "phone")
        call.contactName = contactName
        call.title = "Recording ${appName ?: "phone"} call"
        call.source = settings.getString("source", "auto")
        val errors = getSharedPreferences("recordings", MODE_PRIVATE)
        var recorder: MediaRecorder? = null
        try {
            call.uri = contentResolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "${call.startTime}.m4a")
                    put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Recordings/CallOG")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                })
            call.output = contentResolver.openFileDescriptor(call.uri!!, "w")
            recorder = RecorderFactory.createRecorder(this)
            recorder.setAudioSource(when (call.source) {
                "mic" -> MediaRecorder.AudioSource.MIC
                "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                else -> if (voip) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.VOICE_RECOGNITION
            })
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(call.output!!.fileDescriptor)
            recorder.prepare()
            recorder.start()
        } catch (error: Exception) {
            recorder?.release()
            call.output?.close()
            call.uri?.let { contentResolver.delete(it, null, null) }
            errors.edit().putString("last_error", error.message ?: error.javaClass.simpleName).apply()
            return
        }
        errors.edit().remove("last_error").apply()
        call.recorder = recorder
        session = call
        Thread(AmplitudeSampler(call, recorder)).start()
        val notifications = getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Call recording", NotificationManager.IMPORTANCE_LOW))
        notifications.notify(NOTIFICATION_ID, Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic).setContentTitle(call.title).setOngoing(true).build())
    }

    companion object {
        const val WHATSAPP = "com.whatsapp"
        const val CHANNEL_ID = "recording"
        const val NOTIFICATION_ID = 1
    }
}
