/*
 * Shows a paged list of saved call recordings, ten per page, grouped under day headings, with
 * play, share and delete buttons on each row. On every resume the list is reloaded from
 * RecordingStore and the whole screen is rebuilt by renderPage, which clamps the current page
 * index to the pages that exist. The page index is the only state kept across recreation, through
 * the saved instance Bundle. Each recording is a JSONObject. The id and uri fields are required,
 * and name, number, start, duration, app, voip and peak fall back to defaults when absent.
 */
package com.og.callrecording

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.core.BaseLayoutActivity
import app.core.DeleteConfirmAction
import app.core.RecordingIntentAction
import app.core.RecordingStore
import app.core.RecordingsAction
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Row taps and buttons are given action objects that receive this activity or the card's play
 * action, so the activity is the context each action runs against.
 */
class RecordingsActivity : BaseLayoutActivity() {
    /**
     * Replaced wholesale in onResume. Everything on screen, including getPageCount, is derived
     * from this list.
     */
    @JvmField var recordings: List<JSONObject> = emptyList()
    /**
     * Zero-based page index. It can briefly point past the last page until renderPage clamps it.
     */
    @JvmField var currentPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored page number may now be out of range if recordings were removed meanwhile;
        // renderPage corrects that on the first render.
        currentPage = savedInstanceState?.getInt("page") ?: 0
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rather than in onCreate picks up recordings added or deleted while
        // another screen was in front.
        recordings = RecordingStore.getExistingRecordings(this)
        renderPage()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("page", currentPage)
    }

    fun renderPage() {
        // Rendering always starts from an empty root, so calling renderPage again (after paging or
        // resume) never duplicates views.
        rootLayout.removeAllViews()
        // getPageCount is at least 1, so the range is never empty. With 23 recordings there are 3
        // pages and a saved page of 5 becomes 2.
        currentPage = currentPage.coerceIn(0, getPageCount() - 1)

        rootLayout.addView(createRow(
            createIconButton(R.drawable.ic_back, textColor, 0, "Back", RecordingsAction(0, this))
                .also {
                    (it.layoutParams as LinearLayout.LayoutParams).apply {
                        // The negative start margin pulls the back button toward the screen edge.
                        marginStart = -dp(10); marginEnd = dp(4)
                    }
                }
        ), createMarginParams(topMargin = 4))
        rootLayout.addView(createTitle("Recordings"), createMarginParams(
            topMargin = 4
        ))

        rootLayout.addView(
            createText(
                if (recordings.isEmpty()) "Saved in Recordings/CallOG"
                else "${recordings.size} saved \u00b7 Recordings/CallOG",
                14f, hintColor
            ),
            createMarginParams(bottomMargin = 8)
        )

        if (recordings.isEmpty()) {
            rootLayout.addView(
                createColumn(
                    createCircleIcon(
                        R.drawable.ic_headphones, primaryColor, surfaceColor, iconDp = 80
                    ).apply {
                        (layoutParams as LinearLayout.LayoutParams).apply {
                            marginEnd = 0; gravity = Gravity.CENTER_HORIZONTAL
                        }
                    },
                    createText(
                        "No recordings yet",
                        18f
                    ).apply { gravity = Gravity.CENTER; setPadding(0, dp(20), 0, dp(6)) },
                    createText(
                        "Make or take a phone or WhatsApp call.\nIt will show up here.",
                        14f,
                        hintColor
                    ).apply { gravity = Gravity.CENTER }
                ).apply { gravity = Gravity.CENTER_HORIZONTAL },
                createMarginParams(
                    topMargin = 80
                )
            )
            // With no recordings only the empty-state column is shown, and no cards or pager are
            // built.
            return
        }

        // Reset per render, so the first row of every page gets a heading. Later headings appear
        // only when the day differs from the previous row's, so non-adjacent rows of one day each
        // get their own heading.
        var lastLabel = ""
        // Page 2 of 23 recordings drops 20 and takes the remaining 3.
        recordings.drop(currentPage * 10).take(10).forEach { rec ->
            val dayLabel = formatDayLabel(rec.optLong("start"))
            if (dayLabel != lastLabel) {
                lastLabel = dayLabel
                rootLayout.addView(createSectionHeader(dayLabel))
            }

            // getLong and getString throw JSONException when the key is missing, unlike the opt
            // calls around them.
            val id = rec.getLong("id")
            val uri = Uri.parse(rec.getString("uri"))
            val contactName = rec.optString("name").takeIf { it.isNotBlank() }
            // A blank or missing name falls back to the number, then to "Unknown caller".
            val displayName = contactName ?: rec.optString("number").ifBlank { "Unknown caller" }
            // The stored duration is treated as milliseconds, and the remainder under one second
            // is truncated.
            val durationSeconds = rec.optLong("duration") / 1000L
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(rec.optLong("start")))
            val sourceApp = rec.optString("app").ifBlank { "Phone" }
            val isVoip = rec.optBoolean("voip")
            // The default of 1 means only an explicit peak of 0 marks the row as possibly silent.
            val mightBeQuiet = rec.optInt("peak", 1) == 0

            // The same action serves both the card tap and the play button below.
            val playAction = RecordingIntentAction(this, uri, 0)
            rootLayout.addView(createCard(playAction).apply {
                setPadding(dp(14), dp(14), dp(8), dp(14))

                // Hours appear only from one hour upward: 3725 seconds gives "1:02:05" and 125
                // seconds gives "2:05".
                val duration = if (durationSeconds >= 3600L) {
                    "%d:%02d:%02d".format(
                        durationSeconds / 3600,
                        durationSeconds / 60 % 60,
                        durationSeconds % 60
                    )
                } else {
                    "%d:%02d".format(
                        durationSeconds / 60,
                        durationSeconds % 60
                    )
                }

                val infoLine = createRow(
                    createIcon(if (isVoip) R.drawable.ic_chat else R.drawable.ic_phone, hintColor, iconDp = 14),
                    createText("$sourceApp \u00b7 $time \u00b7 $duration", 13f, hintColor).apply {
                        setPadding(dp(6), 0, 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    }
                )

                val textColumn = createColumn(
                    createText(
                        displayName,
                        16f
                    ).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                    infoLine
                ).apply { layoutParams = createWeightedParams() }

                // The warning chip goes under the info line inside the text column, so it shares
                // that column's weighted width.
                if (mightBeQuiet) {
                    textColumn.addView(
                        createLabel("May be silent", 12f, warningTextColor, true).apply {
                            background = createRoundedBackground(warningBackgroundColor, 10, null)
                            setPadding(dp(8), dp(3), dp(8), dp(3))
                        },
                        createMarginParams(topMargin = 6)
                    )
                }

                // Round avatar tinted by a hue derived from the name, showing its first letter
                val avatarName = contactName ?: displayName
                val avatar = FrameLayout(this@RecordingsActivity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // Masking off the sign bit keeps the hash non-negative before the modulo,
                        // giving a hue from 0 to 359. A hash of -1 becomes 2147483647, so hue 127.
                        // The same name always gets the same colour.
                        setColor(
                            Color.HSVToColor(
                                floatArrayOf(((avatarName.hashCode() and 0x7fffffff) % 360).toFloat(), 0.45f, 0.78f)
                            )
                        )
                    }
                    // The first letter anywhere in the name is used, so "+1 555" has none and
                    // "(Ann)" gives "A".
                    val initial = avatarName.firstOrNull { it.isLetter() }?.toString()?.uppercase(Locale.ROOT)
                    // Names without any letter, such as plain numbers, fall back to the person
                    // icon.
                    if (initial != null) {
                        addView(
                            createLabel(initial, 17f, Color.WHITE, true).apply { gravity = Gravity.CENTER },
                            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                        )
                    } else {
                        addView(
                            createIcon(R.drawable.ic_person, Color.WHITE, iconDp = 22),
                            FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
                        )
                    }
                    layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(12) }
                }

                addView(
                    createRow(
                        avatar,
                        textColumn,
                        createIconButton(R.drawable.ic_play, Color.WHITE, primaryColor, "Play", RecordingsAction(3, playAction)),
                        createIconButton(R.drawable.ic_share, hintColor, 0, "Share", RecordingIntentAction(this@RecordingsActivity, uri, 1)),
                        createIconButton(
                            R.drawable.ic_delete, hintColor, 0, "Delete",
                            DeleteConfirmAction(this@RecordingsActivity, displayName, rec, time, id)
                        )
                    )
                )
            })
        }

        // The pager row appears only when there are more than ten recordings.
        if (getPageCount() > 1) {
            rootLayout.addView(
                createRow(
                    createListItem("Newer", textColor, 0, borderColor, R.drawable.ic_back, RecordingsAction(1, this@RecordingsActivity))
                        .apply { isEnabled = currentPage != 0; alpha = if (currentPage != 0) 1f else 0.35f },
                    createLabel("${currentPage + 1} / ${getPageCount()}", 15f, hintColor, true).apply {
                        gravity = Gravity.CENTER; layoutParams = createWeightedParams()
                    },
                    createListItem("Older \u203a", textColor, 0, borderColor, null, RecordingsAction(2, this@RecordingsActivity))
                        .apply {
                            // Disabled and dimmed to 0.35 alpha on the last page, as "Newer" is on
                            // page 0.
                            isEnabled = currentPage < getPageCount() - 1
                            alpha = if (currentPage < getPageCount() - 1) 1f else 0.35f
                        }
                ),
                createMarginParams(topMargin = 12)
            )
        }
    }

    /**
     * Ceiling division with a floor of one page: 0 or 10 recordings give 1 page, and 11 give 2.
     */
    fun getPageCount() = maxOf(1, (recordings.size + 10 - 1) / 10)

    companion object {
        // Labels a timestamp by calendar day in the device's default zone and locale.
        @JvmStatic fun formatDayLabel(millis: Long): String {
            val today = Calendar.getInstance()
            val target = Calendar.getInstance().apply { timeInMillis = millis }

            return when {
                DateUtils.isToday(millis) -> "Today"
                // The timestamp is yesterday exactly when adding one day lands it on today.
                DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS) -> "Yesterday"
                // Same-year dates omit the year, for example "Monday, 3 Mar". Older ones add it,
                // for example "3 Mar 2021".
                today.get(Calendar.YEAR) == target.get(Calendar.YEAR) ->
                    SimpleDateFormat("EEEE, d MMM", Locale.getDefault()).format(Date(millis))
                else ->
                    SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(millis))
            }
        }
    }
}
