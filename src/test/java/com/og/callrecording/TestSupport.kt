/*
 * What the tests share: a licence stored as LicenseChecker stores it (tests begin behind the
 * check), the licence server stand-in at the license_server setting's port, recordings stored as
 * CallRecorder stores them, and reading and tapping the screen.
 */
package com.og.callrecording

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.RecordingStore
import com.sun.net.httpserver.HttpServer
import license.LicenseServerStub
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

val app: Context get() = RuntimeEnvironment.getApplication()

fun storeLicense(expiresAt: Long = System.currentTimeMillis() + 86_400_000L) {
    app.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putLong("expires_at", expiresAt).putString("plan", "monthly").commit()
}

fun startLicenseServer(): HttpServer = LicenseServerStub.start(URI(app.getString(R.string.license_server)).port)

/** Runs the main looper until the condition holds, for work that background threads post to it. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Stores recordings with the given starts, newest first, each with a MediaStore row. */
fun storeRecordings(vararg starts: Long): List<JSONObject> {
    val list = JSONArray()
    starts.sortedDescending().forEach { start ->
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "$start.m4a"); put(MediaStore.MediaColumns.RELATIVE_PATH, "Recordings/CallOG") })
        list.put(JSONObject().put("id", start).put("uri", uri.toString()).put("start", start).put("duration", 125_000)
            .put("app", "").put("voip", false).put("number", "+15550100").put("name", "Ann $start").put("source", "auto").put("peak", 900))
    }
    RecordingStore.saveRecordingList(app, list)
    return (0 until list.length()).map { list.getJSONObject(it) }
}

fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun screenText(view: View) = texts(view).joinToString("\n")

/** The view that a tap on the text reaches: the text's nearest clickable ancestor. */
fun tapTarget(root: View, text: String, index: Int = 0): View {
    val found = mutableListOf<View>()
    fun walk(view: View) {
        if (view is TextView && view.text.toString() == text && view.isShown) found += view
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(root)
    var view = found[index]
    while (!view.isClickable) view = view.parent as View
    return view
}
