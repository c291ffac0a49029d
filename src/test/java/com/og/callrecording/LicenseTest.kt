/*
 * Checks how the stored licence gates the main screen and how each kind of server answer changes
 * it. An expiry still ahead opens the main screen, and a past expiry or a not-active answer shows
 * the activation screen. A failed check keeps what is stored.
 */
package com.og.callrecording

import android.provider.Settings
import app.core.ErrorState
import app.core.LicenseChecker
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun aStoredLicenceOpensTheMainScreenUntilItExpires() {
        storeLicense()
        assertTrue(screenText(open().rootLayout).contains("Record calls"))

        // One second in the past fails isLicenseActive's expiry-after-now test.
        storeLicense(System.currentTimeMillis() - 1000)
        assertTrue(screenText(open().rootLayout).contains("Activate CallOG"))
    }

    @Test
    fun theBackgroundRecheckLocksTheAppWhenTheLicenceHasGone() {
        storeLicense()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3ffe83beca656dc9")
        val server = startLicenseServer()
        try {
            val activity = open()
            // The recheck's not-active answer clears the stored licence, so the rebuilt screen
            // locks.
            idleUntil { screenText(activity.rootLayout).contains("Activate CallOG") }
            assertTrue(!LicenseChecker.isLicenseActive(app))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aFailedCheckKeepsTheStoredLicence() {
        storeLicense()
        // Binding to the port of the license_server address makes LicenseChecker reach this
        // server. An empty answer replies 500 with no body, which is length -1.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(app.getString(R.string.license_server)).port), 0)
        var answer = ""
        server.createContext("/") { exchange ->
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(if (answer.isEmpty()) 500 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // A 500 lets getResponseCode pass but makes getInputStream throw, and unparsable text
            // throws JSONException; both give ErrorState(false).
            assertEquals(ErrorState(false), LicenseChecker.checkLicense(app))
            answer = "not json"
            assertEquals(ErrorState(false), LicenseChecker.checkLicense(app))
        } finally {
            server.stop(0)
        }
        // After stop the connection is refused, giving ErrorState(true), and neither error kind
        // touches the stored expiry.
        assertEquals(ErrorState(true), LicenseChecker.checkLicense(app))
        assertTrue(LicenseChecker.isLicenseActive(app))
    }
}
