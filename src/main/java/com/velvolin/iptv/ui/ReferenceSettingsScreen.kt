/*
 * Settings in the look of home styles 8, 9 and 11 (IPTV Smarters, Televizo and Apple TV): the same
 * actions as the tile grid, built in code. Style 8 lays them out as a grid of three cards a row,
 * style 9 as a list down the start edge, style 11 as a centred column; each ends with an "About"
 * entry showing the about text. Focus and press use ReferenceUi's look of the style.
 */
package com.velvolin.iptv.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandMedia

object ReferenceSettingsScreen {
    /**
     * Makes [activity]'s content the settings screen of home style [style], listing [actions]
     * (each entry runs its action when clicked), with [about] as its about text. Any style other
     * than 8 and 9 gets the style 11 look.
     */
    fun show(
        activity: SettingsActivity,
        style: Int,
        actions: List<GuideSettingsPanel.Action>,
        about: String,
    ) {
        val density = activity.resources.displayMetrics.density
        fun dp(v: Int) = (v * density + 0.5f).toInt()
        val bg = when (style) { 8 -> 0xFF0D1B2A; 9 -> 0xFF121212; else -> 0xFF1C1C1E }.toInt()
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(32), dp(48), dp(32))
        }
        column.addView(TextView(activity).apply {
            setText(R.string.settings); textSize = 28f; setTextColor(Color.WHITE)
            gravity = if (style == 8 || style == 9) Gravity.START else Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, dp(20))
        })

        val entries = actions.map { activity.getString(it.label) to it.invoke } +
            ("About" to {
                AlertDialog.Builder(activity).setTitle(BrandMedia.displayName(activity))
                    .setMessage(about).setPositiveButton(R.string.ok, null).show()
                Unit
            })
        fun entry(text: String, run: () -> Unit): View = TextView(activity).apply {
            this.text = text; textSize = 17f; setTextColor(Color.WHITE); maxLines = 2
            gravity = if (style == 8) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.START
            setPadding(dp(20), 0, dp(20), 0)
            isFocusable = true; isClickable = true
            ReferenceUi.own(this)
            // Style 8 cards sit on a solid plate; the others are bare rows until focused.
            background = if (style != 8) ReferenceUi.states(this, style)
            else LayerDrawable(arrayOf(ColorDrawable(0xFF1B3A5C.toInt()), ReferenceUi.states(this, 8)))
            setOnClickListener { run() }
        }
        if (style == 8) {
            entries.chunked(3).forEach { row ->
                val line = LinearLayout(activity)
                row.forEach { (text, run) ->
                    line.addView(entry(text, run), LinearLayout.LayoutParams(0, dp(96), 1f).apply { setMargins(dp(8), dp(8), dp(8), dp(8)) })
                }
                repeat(3 - row.size) { line.addView(View(activity), LinearLayout.LayoutParams(0, 0, 1f)) }
                column.addView(line)
            }
        } else {
            entries.forEach { (text, run) ->
                column.addView(entry(text, run), LinearLayout.LayoutParams(-1, dp(52)).apply {
                    setMargins(0, dp(4), 0, dp(4))
                })
            }
        }
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false; addView(column) }
        val root = FrameLayout(activity).apply { setBackgroundColor(bg) }
        val width = when (style) {
            8 -> -1
            9 -> (activity.resources.displayMetrics.widthPixels * 0.4f).toInt().coerceAtLeast(dp(360))
            else -> (activity.resources.displayMetrics.widthPixels * 0.6f).toInt().coerceAtLeast(dp(420))
        }
        root.addView(scroll, FrameLayout.LayoutParams(width, -1,
            if (style == 9) Gravity.START else Gravity.CENTER_HORIZONTAL))
        activity.setContentView(root)
        column.getChildAt(1)?.let { (it as? LinearLayout)?.getChildAt(0) ?: it }?.requestFocus()
    }
}
