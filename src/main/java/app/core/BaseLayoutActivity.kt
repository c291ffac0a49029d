/*
 * The screen kit that MainActivity and RecordingsActivity build on: a scrolling, padded column that
 * the screens fill from scratch, the theme colours resolved through ColorAction, and builders for
 * every view they draw. Each clickable part runs its action through ActionClickListener.
 */
package app.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

open class BaseLayoutActivity : Activity() {
    lateinit var scrollView: ScrollView
    /** The column the screens fill; they empty it before each rebuild. */
    lateinit var rootLayout: LinearLayout

    // ColorAction's indexes: 0 bg, 1 amber_tonal, 2 surface, 3 on_surface, 4 muted, 5 outline,
    // 6 red, 7 red_tonal, any other amber.
    val primaryColor: Int get() = color(8)
    val textColor: Int get() = color(3)
    val hintColor: Int get() = color(4)
    val surfaceColor: Int get() = color(1)
    val borderColor: Int get() = color(5)
    val accentColor: Int get() = color(6)
    val accentBackgroundColor: Int get() = color(7)
    val warningTextColor: Int get() = color(8)
    val warningBackgroundColor: Int get() = color(1)

    private fun color(index: Int) = ColorAction(this, index).invoke() as Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(32))
        }
        scrollView = ScrollView(this).apply { setBackgroundColor(color(0)); addView(rootLayout) }
        setContentView(scrollView)
    }

    fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun createTextView(text: String, size: Float, color: Int, bold: Boolean) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun createTitle(text: String) = createTextView(text, 28f, textColor, true)

    /** Body text, which may wrap over several lines. */
    fun createText(text: String, size: Float, color: Int = textColor, bold: Boolean = false) =
        createTextView(text, size, color, bold).apply { setLineSpacing(0f, 1.15f) }

    /** A one-line label, such as a chip or an avatar's initial. */
    fun createLabel(text: String, size: Float, color: Int, bold: Boolean) =
        createTextView(text, size, color, bold).apply { maxLines = 1 }

    fun createSectionHeader(text: String) = createTextView(text, 13f, hintColor, true).apply {
        letterSpacing = 0.06f
        layoutParams = createMarginParams(24, 8)
    }

    fun createCard(action: (() -> Any?)? = null) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = createRoundedBackground(color(2), 20, borderColor)
        setPadding(dp(16), dp(16), dp(16), dp(16))
        layoutParams = createMarginParams(0, 12)
        if (action != null) {
            foreground = createRipple(null, 20)
            setOnClickListener(ActionClickListener(action, 0))
        }
    }

    fun createRow(vararg views: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    }

    fun createColumn(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    fun createIcon(icon: Int, tint: Int, iconDp: Int) = ImageView(this).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(tint)
        layoutParams = LinearLayout.LayoutParams(dp(iconDp), dp(iconDp))
    }

    /** An icon on a round background, iconDp across, with an end margin before what follows. */
    fun createCircleIcon(icon: Int, tint: Int, background: Int, iconDp: Int) = createIcon(icon, tint, iconDp).apply {
        this.background = createRoundedBackground(background, iconDp / 2, null)
        setPadding(dp(iconDp / 4), dp(iconDp / 4), dp(iconDp / 4), dp(iconDp / 4))
        (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(14)
    }

    /** A round button showing only its icon; a background of 0 leaves it clear. */
    fun createIconButton(icon: Int, tint: Int, background: Int, description: String, action: () -> Any?) =
        createIcon(icon, tint, 36).apply {
            this.background = if (background != 0) createRoundedBackground(background, 18, null) else createRipple(null, 18)
            setPadding(dp(6), dp(6), dp(6), dp(6))
            contentDescription = description
            setOnClickListener(ActionClickListener(action, 0))
        }

    /** A button: its text after an optional icon, on a rounded background with an optional border. */
    fun createListItem(text: String, textColor: Int, background: Int, border: Int?, icon: Int?, action: () -> Any?) =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            this.background = createRoundedBackground(background, 14, border)
            foreground = createRipple(null, 14)
            if (icon != null) addView(createIcon(icon, textColor, 18).apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(8) })
            addView(createTextView(text, 15f, textColor, true))
            setOnClickListener(ActionClickListener(action, 0))
        }

    /** A tonal button in the primary colour. */
    fun createMenuItem(text: String, icon: Int?, action: () -> Any?) =
        createListItem(text, primaryColor, surfaceColor, null, icon, action)

    fun createDivider() = View(this).apply {
        setBackgroundColor(borderColor)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
            topMargin = dp(12); bottomMargin = dp(12)
        }
    }

    fun createWeightedParams() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

    fun createMarginParams(topMargin: Int = 0, bottomMargin: Int = 0) =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            this.topMargin = dp(topMargin); this.bottomMargin = dp(bottomMargin)
        }

    fun createRoundedBackground(color: Int, radiusDp: Int, stroke: Int?) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /** Touch feedback in the given colour, or a light shade, within rounded corners. */
    fun createRipple(color: Int?, radiusDp: Int) = RippleDrawable(
        ColorStateList.valueOf(color ?: Color.argb(40, 0, 0, 0)), null, createRoundedBackground(Color.WHITE, radiusDp, null))

    /** Starts the intent, or tells the user when no app on the phone takes it. */
    fun startActivitySafely(intent: Intent) {
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            Toast.makeText(this, "No app on this phone can open this.", Toast.LENGTH_LONG).show()
        }
    }
}
