/*
 * Builds the app's whole main screen in code and rebuilds it from scratch each time the activity
 * resumes, a permission result arrives, or a paid-status check starts. When the license is not
 * active, rebuildUi shows an activation screen and starts one background status check per resume
 * through startPaidCheck. When the license is active, it starts a background MainTask once per
 * resume. It then works out four setup steps from permissions, the accessibility-service setting
 * and battery optimization, and draws the status, library, error, setup and settings cards. The
 * fields checking, statusMessage and checkStarted keep their values between rebuilds, and
 * pulseAnimator is cancelled before every rebuild and on pause.
 */
package com.og.callrecording

import android.Manifest
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import app.core.BaseLayoutActivity
import app.core.CodeShareTask
import app.core.LicenseChecker
import app.core.LicenseInfo
import app.core.MainAction
import app.core.MainTask
import app.core.MicSourcePicker
import app.core.Prefs
import app.core.RecordCallsListener
import app.core.RecordingStore
import app.core.StatusLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : BaseLayoutActivity() {
    /**
     * The animator for the pulsing LIVE dot, replaced on each rebuild while recording is on; it is
     * cancelled before the views are removed so that it does not keep animating a dot that is no
     * longer shown.
     */
    var pulseAnimator: ObjectAnimator? = null
    /**
     * True while a paid-status check is running; startPaidCheck returns early while it is set, and
     * rebuildUi reads it to show a spinner instead of the check-again button.
     */
    var checking = false
    /**
     * Text shown under the paid-check card when it is not null; a forced check clears it.
     */
    var statusMessage: String? = null
    /**
     * Limits the automatic background check to one per resume; onResume resets it, but rebuilds
     * caused by permission results or checks do not.
     */
    var checkStarted = false

    override fun onResume() {
        super.onResume()
        // Reset before rebuilding so that this resume gets exactly one automatic check.
        checkStarted = false
        rebuildUi()
    }

    override fun onPause() {
        pulseAnimator?.cancel()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rebuild so the step cards and recording state show the permissions just granted or
        // denied.
        rebuildUi()
    }

    fun rebuildUi() {
        // Cancel first, because the old dot is about to be detached by removeAllViews.
        pulseAnimator?.cancel()
        rootLayout.removeAllViews()

        // Without an active license only the activation screen is drawn; the return at the end of
        // this block skips all the recording UI.
        if (!LicenseChecker.isLicenseActive(this)) {
            // Activation code: the Android ID in upper case, in dash-separated blocks of four
            val code = LicenseChecker.phoneCode(this)
            // The flag is set before the call because startPaidCheck rebuilds the screen itself,
            // and the nested rebuild then sees the flag and does not start another check.
            if (!checkStarted) { checkStarted = true; startPaidCheck(false) }

            rootLayout.addView(createCircleIcon(R.drawable.ic_lock, Color.WHITE, primaryColor, 72).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    // Clears the end margin that a circle icon normally carries and centres the
                    // icon instead.
                    marginEnd = 0
                    topMargin = dp(40); gravity = Gravity.CENTER_HORIZONTAL
                }
            })
            rootLayout.addView(createTitle("Activate CallOG").apply { gravity = Gravity.CENTER; textSize = 24f }, createMarginParams(20, 0))
            rootLayout.addView(createText("CallOG records your calls once your subscription is active.", 15f, hintColor).apply {
                gravity = Gravity.CENTER
            }, createMarginParams(8, 24))

            rootLayout.addView(createCard().apply {
                addView(createTextView("YOUR CODE", 12f, primaryColor, true).apply { letterSpacing = 0.08f })
                addView(createText("Send this to Brightleaf Studio on WhatsApp and pay for a plan.", 13f, hintColor), createMarginParams(2, 14))
                // The code is selectable so the user can copy it by hand as well as through the
                // buttons below.
                addView(createText(code, 22f, textColor).apply {
                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); gravity = Gravity.CENTER
                    letterSpacing = 0.04f; setTextIsSelectable(true)
                    background = createRoundedBackground(getColor(R.color.bg), 14, null)
                    setPadding(dp(12), dp(16), dp(12), dp(16))
                })
                // Both buttons pass the same code to CodeShareTask; only the third argument, 0 for
                // Copy and 1 for Send, differs between them.
                addView(createRow(
                    createMenuItem("Copy", R.drawable.ic_copy, CodeShareTask(this@MainActivity, code, 0)).apply { layoutParams = createWeightedParams().apply { marginEnd = dp(8) } },
                    createMenuItem("Send", R.drawable.ic_send, CodeShareTask(this@MainActivity, code, 1)).apply { layoutParams = createWeightedParams() }
                ), createMarginParams(12, 0))
            })

            rootLayout.addView(createCard().apply {
                addView(createTextView("ALREADY PAID?", 12f, primaryColor, true).apply { letterSpacing = 0.08f })
                addView(createText("We activate your phone after payment. Tap to check.", 13f, hintColor), createMarginParams(2, 14))
                // A spinner row while a check is running, otherwise the button that starts a new
                // check.
                if (checking) addView(createRow(
                    ProgressBar(this@MainActivity).apply { layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(12) } },
                    createText("Checking…", 15f, hintColor)
                ))
                else addView(createListItem("I've paid — check again", Color.WHITE, primaryColor, null, R.drawable.ic_check,
                    MainAction(this@MainActivity, 1)))
                statusMessage?.let { addView(createText(it, 13f, primaryColor), createMarginParams(12, 0)) }
            })
            return
        }

        if (!checkStarted) { checkStarted = true; Thread(MainTask(this, 0)).start() }

        val prefs = Prefs(this)
        // Notification permission only exists at runtime from Android 13 (TIRAMISU) on, so on
        // older versions microphone access alone makes this step ready.
        val micReady = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                 checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        // Both call-log and contacts access are needed; if either is missing, the optional names
        // step is listed as not done.
        val namesReady = checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        // Call detection is ready when RecorderService is among the enabled accessibility services
        val enabledServices = Settings.Secure.getString(contentResolver, "enabled_accessibility_services").orEmpty().split(":")
        // If the setting is missing, orEmpty gives one empty entry, and unflattenFromString
        // returns null for it; null never equals the service's ComponentName, so detection then
        // counts as not ready.
        val detectionReady = enabledServices.any { ComponentName.unflattenFromString(it.trim()) == ComponentName(this, RecorderService::class.java) }
        val batteryReady = getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(packageName)

        // The order matters: the readiness checks below use take(3), so the three required steps
        // must stay first and optional steps must come after them.
        val steps = listOf(
            LicenseInfo(micReady, R.drawable.ic_mic, "Microphone & notifications",
                "To record, and to show when a call is being recorded.",
                MainAction(this, 5)),
            LicenseInfo(detectionReady, R.drawable.ic_accessibility, "Turn on call detection",
                "First allow restricted settings: tap ⋮ (top right) → Allow restricted settings. Then open Accessibility, tap CallOG and turn it on.",
                MainAction(this, 6)),
            LicenseInfo(batteryReady, R.drawable.ic_battery, "Run in background",
                "Stops Android from switching the recorder off.",
                MainAction(this, 7)),
            LicenseInfo(namesReady, R.drawable.ic_person, "Caller names (optional)",
                "Names phone-call recordings after the caller.",
                MainAction(this, 8))
        )
        // Only the first three steps are required for recording
        val recording = steps.take(3).all { it.valid } && prefs.settings.getBoolean("record_calls", true)

        rootLayout.addView(createTitle("CallOG"),
            createMarginParams(12, 0))
        rootLayout.addView(createText("Phone & WhatsApp calls", 15f, hintColor), createMarginParams(0, 20))

        val dot = View(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            alpha = if (recording) 1f else 0.5f
            layoutParams = LinearLayout.LayoutParams(dp(12), dp(12)).apply { marginEnd = dp(10) }
        }
        // The status card has a red gradient while recording and a slate gradient otherwise.
        rootLayout.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, if (recording)
                intArrayOf(Color.parseColor("#E53935"), Color.parseColor("#B71C1C"))
            else intArrayOf(getColor(R.color.slate), Color.parseColor("#1F232B"))).apply { cornerRadius = dp(24).toFloat() }
            setPadding(dp(20), dp(22), dp(20), dp(22))
            addView(createRow(dot, createTextView(if (recording) "LIVE" else "OFF", 12f, Color.WHITE, true).apply { letterSpacing = 0.12f; alpha = 0.9f }))
            // There are three states: recording; all three required steps done but the
            // record_calls switch off, shown as paused; or setup still unfinished.
            addView(createTextView(if (recording) "Recording is on" else if (steps.take(3).all { it.valid })
                "Recording is paused" else "Finish setup", 24f, Color.WHITE, true), createMarginParams(14, 0))
            // For example, with microphone and battery ready but detection off, this reads "2 of 3
            // steps done".
            addView(createText(if (recording) "Every phone and WhatsApp call is saved on this phone."
                else if (steps.take(3).all { it.valid }) "Turn on Record calls below to start again."
                else "${steps.take(3).count { it.valid }} of ${steps.take(3).size} steps done. Calls aren't recorded yet.",
                14f, Color.WHITE).apply { alpha = 0.85f }, createMarginParams(4, 0))
            if (!steps.take(3).all { it.valid }) addView(ProgressBar(this@MainActivity,
                null, android.R.attr.progressBarStyleHorizontal).apply {
                // Integer division: 2 of 3 gives 200 / 3 = 66. The bar is only added when a step
                // is missing, so it never reaches 100.
                max = 100; progress = steps.take(3).count { it.valid } * 100 / steps.take(3).size
                progressTintList = ColorStateList.valueOf(Color.WHITE)
                progressBackgroundTintList = ColorStateList.valueOf(Color.argb(80, 255, 255, 255))
            }, createMarginParams(16, 0))
            // The dot fades from alpha 1 to 0.25 over 900 ms and back again, without end. It is
            // kept in pulseAnimator so that pause and the next rebuild can stop it.
            if (recording) pulseAnimator = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.25f).apply {
                duration = 900; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE; start()
            }
        })

        val recordings = RecordingStore.getExistingRecordings(this)
        rootLayout.addView(createSectionHeader("Library"))
        rootLayout.addView(createCard(MainAction(this, 9)).apply {
            // The first entry is the one labelled latest. optLong gives 0 when an entry has no
            // start value, which would format as the epoch.
            val last = recordings.firstOrNull()?.let { "latest " + SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(it.optLong("start"))) }
            addView(createRow(createCircleIcon(R.drawable.ic_headphones, primaryColor, surfaceColor, 44),
                createColumn(createText("Recordings", 17f, bold = true),
                    createText(if (recordings.isEmpty()) "None yet" else listOf("${recordings.size} saved", last)
                        .filterNotNull().joinToString(" · "), 13f, hintColor)).apply { layoutParams = createWeightedParams() },
                createIcon(R.drawable.ic_chevron, hintColor, 24)))
        })

        // A missing or blank stored error becomes null, so the warning banner is only shown when a
        // real message is saved.
        val lastError = applicationContext.getSharedPreferences("recordings", MODE_PRIVATE)
            .getString("last_error", "").orEmpty().ifBlank { null }
        lastError?.let { message ->
            rootLayout.addView(LinearLayout(this).apply {
                background = createRoundedBackground(accentBackgroundColor, 16, null)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                gravity = Gravity.CENTER_VERTICAL
                addView(createIcon(R.drawable.ic_warning, accentColor, 20),
                    LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(12) })
                addView(createText("Last recording failed: $message", 13f, accentColor),
                    createWeightedParams())
            }, createMarginParams(0, 12))
        }

        // Only the steps that are not done are listed, and that includes the optional caller-names
        // step.
        val missingSteps = steps.filterNot { it.valid }
        if (missingSteps.isNotEmpty()) {
            rootLayout.addView(createSectionHeader("Setup"))
            rootLayout.addView(createCard().apply {
                // A divider goes between entries but not before the first one.
                missingSteps.forEachIndexed { index, step ->
                    if (index > 0) addView(createDivider())
                    addView(createRow(createCircleIcon(step.icon, textColor, borderColor, 40),
                        createColumn(createText(step.title, 16f, bold = true), createText(step.message, 13f, hintColor))
                            .apply { layoutParams = createWeightedParams() }
                    ).also { it.gravity = Gravity.TOP })
                    addView(LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        // The step's action kind decides which buttons it offers
                        when (step.action.kind) {
                            // The numbers match those given to each step's MainAction: 5 is the
                            // microphone step, 6 is detection with two buttons in the order its
                            // text describes, 7 is battery, and anything else (the names step)
                            // gets the fallback button.
                            5 -> addView(createMenuItem("Allow", null, MainAction(this@MainActivity, 10)))
                            6 -> {
                                addView(createListItem("1 · Restricted settings", textColor, 0, borderColor, null,
                                    MainAction(this@MainActivity, 3)), createMarginParams(0, 8))
                                addView(createMenuItem("2 · Open Accessibility", null, MainAction(this@MainActivity, 4)))
                            }
                            7 -> addView(createMenuItem("Allow", null, MainAction(this@MainActivity, 2)))
                            else -> addView(createMenuItem("Allow", null, MainAction(this@MainActivity, 0)))
                        }
                    }, createMarginParams(12, 0))
                }
            })
        }

        rootLayout.addView(createSectionHeader("Settings"))
        rootLayout.addView(createCard().apply {
            addView(createRow(createCircleIcon(R.drawable.ic_phone, primaryColor, surfaceColor, 40),
                createColumn(createText("Record calls", 16f, bold = true), createText("Phone and WhatsApp, automatically", 13f, hintColor))
                    .apply { layoutParams = createWeightedParams() },
                Switch(this@MainActivity).apply {
                    // Reads the same key with the same default of true as the recording
                    // calculation, so on first run the switch shows on.
                    setChecked(prefs.settings.getBoolean("record_calls", true))
                    // A ColorStateList uses the first state set that matches, so the checked entry
                    // must come before the empty set, which matches every state.
                    setThumbTintList(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(primaryColor, Color.LTGRAY)))
                    setTrackTintList(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(surfaceColor, borderColor)))
                    // The listener receives the same Prefs and the activity that owns this screen.
                    setOnCheckedChangeListener(RecordCallsListener(prefs, this@MainActivity))
                }
            ))
            addView(createDivider())
            val labels = RecordingStore.sourceLabels
            // If no source is stored, "auto" is looked up; a key with no label falls back to
            // "Auto".
            val sourceName = labels[prefs.settings.getString("source", "auto") ?: "auto"] ?: "Auto"
            addView(createRow(createCircleIcon(R.drawable.ic_mic, textColor, borderColor, 40),
                createColumn(createText("Microphone", 16f, bold = true), createText("$sourceName · change if recordings are silent", 13f, hintColor))
                    .apply { layoutParams = createWeightedParams() }, createIcon(R.drawable.ic_chevron, hintColor, 24)).apply {
                // The ripple and isClickable make the whole row the tap target for the picker.
                background = createRipple(null, 12); isClickable = true
                setOnClickListener(MicSourcePicker(prefs, this@MainActivity))
            })
        })

        rootLayout.addView(createRow(createIcon(R.drawable.ic_shield, hintColor, 16),
            createText("Recordings stay on this phone. The app has no internet access.", 12f, hintColor)
                .apply { setPadding(dp(8), 0, 0, 0) }).apply { gravity = Gravity.CENTER }, createMarginParams(16, 0))
    }

    /**
     * The background check that asks whether payment has activated this phone. Passing true is a
     * user-forced recheck.
     */
    fun startPaidCheck(force: Boolean) {
        // Prevents a second thread while one is still running, for example from repeated taps.
        if (checking) return
        checking = true
        // Only a forced check clears the last result, so an automatic check keeps showing the
        // previous message.
        if (force) statusMessage = null
        // Rebuild before the thread starts so the spinner is already on screen while the check
        // runs.
        rebuildUi()
        Thread(StatusLoader(this, force)).start()
    }

    companion object {
        const val IDLE_CODE = 0
    }
}
