/*
 * Builds a settings drawer in code and makes it the activity's whole content: a dimmed backdrop
 * with a panel on the end edge holding a header and a scrolling list. The caller's actions are
 * sorted into fixed named groups by their label resource. Leftover actions go under "Other", and
 * an "About" row that opens a dialog comes last. The single list view is reused: showGroups and
 * showActions clear it, refill it and retitle the header. The inGroup flag decides whether back,
 * from the header button or the system, returns to the groups or finishes the activity.
 */
package com.velvolin.iptv.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandMedia
import kotlin.math.min

object GuideSettingsPanel {

    data class Action(val label: Int, val invoke: () -> Unit)

    fun show(activity: AppCompatActivity, actions: List<Action>, about: String) {
        /**
         * Converts dp to pixels, rounding to the nearest whole pixel; for example, 400 at density
         * 2.0 gives 800.5, which becomes 800.
         */
        fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
        val root = FrameLayout(activity).apply { setTag(R.id.reference_shell, true) }
        root.addView(View(activity).apply {
            setBackgroundColor(0x88000000.toInt())
            // Tapping the dimmed area outside the panel finishes the activity.
            setOnClickListener { activity.finish() }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        val panel = LinearLayout(activity).apply {
            id = R.id.reference_settings_panel
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF24282B.toInt())
        }
        /**
         * The panel is the smaller of 400dp and 94% of the screen width, at full height, pinned to
         * the end edge; for example, a 720px screen at density 2 gives min(800, 676) = 676.
         */
        root.addView(panel, FrameLayout.LayoutParams(
            min(dp(400), (activity.resources.displayMetrics.widthPixels * 0.94f).toInt()),
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.END))

        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), 0, dp(16), 0)
            setBackgroundColor(0xFF2B2F32.toInt())
        }
        val back = ImageView(activity).apply {
            setImageResource(R.drawable.ic_back)
            setPadding(dp(6), dp(6), dp(6), dp(6))
            contentDescription = "Back"
            isFocusable = true
            isClickable = true
        }
        val title = TextView(activity).apply {
            textSize = 23f
            setTextColor(Color.WHITE)
            setPadding(dp(16), 0, 0, 0)
        }
        header.addView(back, LinearLayout.LayoutParams(dp(36), dp(42)))
        header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        title.gravity = Gravity.CENTER_VERTICAL
        panel.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(80)))

        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(12))
        }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(list)
        }
        /**
         * Zero height with weight 1 lets the scroll view take all the height left under the 80dp
         * header.
         */
        panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        fun row(text: String, invoke: () -> Unit) {
            val item = GuideReferenceViews.row(activity, text).apply {
                setOnClickListener { invoke() }
                setPadding(dp(16), 0, dp(12), 0)
            }
            list.addView(item, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
        }

        fun showActions(label: String, items: List<Action>) {
            title.text = label
            list.removeAllViews()
            items.forEach { action -> row(activity.getString(action.label)) { action.invoke() } }
            // Focuses the first row so D-pad navigation starts inside the list; with no rows,
            // nothing is focused.
            list.getChildAt(0)?.requestFocus()
        }

        /**
         * linkedMapOf keeps insertion order, so groups are listed in this order, and a group whose
         * keys match no supplied action is left out.
         */
        val groups = linkedMapOf(
            "General" to setOf(R.string.s_change_language, R.string.s_auto_refresh, R.string.s_time_format, R.string.s_update),
            "Playlists" to setOf(R.string.s_add_playlist, R.string.s_change_playlist, R.string.s_reload, R.string.s_account),
            "EPG" to setOf(R.string.s_epg_offset, R.string.s_epg_sources),
            "Appearance" to setOf(R.string.s_theme, R.string.s_change_layout, R.string.s_hide_live, R.string.s_hide_vod, R.string.s_hide_series),
            "Playback" to setOf(R.string.s_stream_format, R.string.s_external, R.string.s_decoder, R.string.s_picture, R.string.s_automatic, R.string.s_subtitle),
            "Parental controls" to setOf(R.string.s_parental, R.string.s_parental_lock),
            "Connection" to setOf(R.string.s_fix_stream, R.string.s_warp),
        )

        /**
         * True while one group's actions are listed; both back handlers read it.
         */
        var inGroup = false
        fun showGroups() {
            inGroup = false
            title.text = activity.getString(R.string.settings)
            list.removeAllViews()
            groups.forEach { (label, keys) ->
                val items = actions.filter { it.label in keys }
                // Sets inGroup before swapping in the group's actions, so the next back press
                // returns here.
                if (items.isNotEmpty()) row(label) { inGroup = true; showActions(label, items) }
            }
            // Actions that belong to no group
            val used = groups.values.flatten().toSet()
            // Uses the union of all group keys, keeping the caller's order for the leftover
            // actions.
            val others = actions.filter { it.label !in used }
            if (others.isNotEmpty()) row("Other") { inGroup = true; showActions("Other", others) }
            // Always the last row; it opens a dialog and leaves the list and inGroup unchanged.
            row("About") {
                AlertDialog.Builder(activity)
                    .setTitle(BrandMedia.displayName(activity))
                    .setMessage(about)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }
            list.getChildAt(0)?.requestFocus()
        }

        back.setOnClickListener { if (inGroup) showGroups() else activity.finish() }
        /**
         * Tied to the activity's lifecycle so that system back behaves exactly like the header
         * back button.
         */
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (inGroup) showGroups() else activity.finish() }
        })
        /**
         * Clears the window background so only the semi-transparent backdrop paints behind the
         * panel.
         */
        activity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        activity.setContentView(root)
        /**
         * Runs after both back handlers are wired, to fill the first screen.
         */
        showGroups()
    }
}
