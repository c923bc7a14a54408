/*
 * Builds and shows a full-screen-style category picker dialog for either movies or series, with a
 * search field, "All" and "Recently used" tabs, and a grid of categories. The view tree is built
 * synchronously, then a coroutine loads the categories on the IO dispatcher into `source`.
 * `applyFilter` is the single refresh path: it derives `visible` from `source`, the current query
 * and the tab, and redraws the grid. `visible` is the same list instance the adapter holds, so the
 * adapter sees each refresh. Dismissing the dialog cancels the pending load.
 */
package com.velvolin.iptv.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.core.BrandMedia
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.CategoryNames
import com.velvolin.iptv.core.Prefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CategoryPicker {
    fun show(
        activity: AppCompatActivity,
        series: Boolean,
        selected: String? = null,
        onPick: (Catalog.Category) -> Unit
    ) {
        // The section string keys the recent-list preference, the parental list and the
        // hidden-category lookup, so movies and series keep separate state.
        val section = if (series) "series" else "vod"
        val red = Color.rgb(229, 9, 20)
        val usage = activity.getSharedPreferences("trex_category_navigation", Context.MODE_PRIVATE)
        val recentKey = "recent_$section"
        // Recent ids are stored as one newline-separated string. A missing or empty value splits
        // to a single blank entry, which the filter drops, so the list starts empty.
        val recentIds = (usage.getString(recentKey, "") ?: "")
            .split('\n')
            .filter { it.isNotBlank() }
            .toMutableList()
        // Passed through to the adapter unchanged; this method never reads it itself.
        val parentalIds = Prefs.parentalCats(activity, section)

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 20))
            background = shape(activity, 0xFF0D0D11.toInt(), 0xFF303037.toInt())
        }

        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(makeText(activity, "${BrandMedia.displayName(activity)}  /  ${if (series) "SERIES" else "MOVIES"}", 11, red).apply {
                    letterSpacing = 0.18f
                    setTypeface(null, Typeface.BOLD)
                })
                addView(makeText(activity, "Browse categories", 26).apply {
                    setTypeface(null, Typeface.BOLD); setPadding(0, dp(activity, 4), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        val close = makeText(activity, "×", 26).apply {
            gravity = Gravity.CENTER; background = stateDrawable(red, activity); isFocusable = true
            contentDescription = "Close categories"
            setOnClickListener { dialog.dismiss() }
        }
        header.addView(close, LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)))
        root.addView(header)

        val searchRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = shape(activity, 0xFF19191F.toInt(), 0xFF393941.toInt())
            setPadding(dp(activity, 14), 0, dp(activity, 4), 0)
        }
        val search = EditText(activity).apply {
            hint = "Search country, language or genre"; isSingleLine = true; textSize = 15f
            setTextColor(Color.WHITE); setHintTextColor(0xFF96969F.toInt()); background = null
            inputType = InputType.TYPE_CLASS_TEXT; imeOptions = EditorInfo.IME_ACTION_DONE
        }
        searchRow.addView(search, LinearLayout.LayoutParams(0, dp(activity, 48), 1f))
        searchRow.addView(makeText(activity, "×", 24, 0xFFBDBDC5.toInt()).apply {
            gravity = Gravity.CENTER; isFocusable = true; background = stateDrawable(red, activity)
            contentDescription = "Clear category search"; setOnClickListener { search.text.clear() }
        }, LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)))
        root.addView(searchRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 50)).apply {
            topMargin = dp(activity, 18); bottomMargin = dp(activity, 14)
        })

        val controls = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        var recentOnly = false
        val allTab = makeText(activity, "All categories", 13).apply {
            gravity = Gravity.CENTER; isFocusable = true; setPadding(dp(activity, 16), 0, dp(activity, 16), 0)
        }
        val recentTab = makeText(activity, "Recently used", 13).apply {
            gravity = Gravity.CENTER; isFocusable = true; setPadding(dp(activity, 16), 0, dp(activity, 16), 0)
        }
        controls.addView(allTab, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 40)))
        controls.addView(recentTab,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 40))
                .apply { marginStart = dp(activity, 8) })
        val status = makeText(activity, "Loading…", 12, 0xFF9D9DA7.toInt()).apply {
            gravity = Gravity.END; setPadding(dp(activity, 8), 0, 0, 0)
        }
        controls.addView(status, LinearLayout.LayoutParams(0, dp(activity, 40), 1f))
        root.addView(controls)

        val grid = RecyclerView(activity).apply {
            // Three columns when the screen is at least 800dp wide, otherwise two. For example, a
            // 960dp-wide screen gets 3 columns.
            layoutManager = GridLayoutManager(
                activity, if (activity.resources.configuration.screenWidthDp >= 800) 3 else 2
            )
            itemAnimator = null; clipToPadding = false; setPadding(0, dp(activity, 10), 0, 0)
        }
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val empty = makeText(activity, "", 14, 0xFFBDBDC5.toInt()).apply {
            gravity = Gravity.CENTER; visibility = View.GONE; setPadding(0, dp(activity, 20), 0, dp(activity, 20))
        }
        root.addView(empty)

        // Starts empty and is replaced only when loading finishes. A tab click or search keystroke
        // before then filters an empty list and shows the empty message.
        var source = mutableListOf<Catalog.Category>()
        val visible = mutableListOf<Catalog.Category>()

        // Without a search query, recently used categories come first in their recent order.
        fun rank(item: Catalog.Category): Int =
            if (search.text.toString().trim().isEmpty() && item.id in recentIds) {
                // The list position becomes the sort key. With recentIds ["b","a"], "b" ranks 0,
                // "a" ranks 1, and every other category ranks Int.MAX_VALUE. Those others then
                // fall back to the lowercase-name tie-breaker.
                recentIds.indexOf(item.id)
            } else Int.MAX_VALUE

        // The adapter receives the mutable `visible` and `recentIds` lists by reference, so any
        // later refresh must mutate them in place rather than reassign them.
        lateinit var adapter: CategoryAdapter
        adapter = CategoryAdapter(
            visible, activity, selected, parentalIds, recentIds, red, dialog, section, usage, onPick
        )
        grid.adapter = adapter

        fun applyFilter() {
            val query = search.text.toString().trim()
            // Both conditions must hold: the Recent tab keeps only ids in recentIds, and a
            // non-empty query keeps only case-insensitive name matches. Once a query is typed,
            // rank returns MAX_VALUE for everything, so results become purely alphabetical.
            val filtered = source.filter {
                (!recentOnly || it.id in recentIds) &&
                    (query.isEmpty() || it.name.contains(query, ignoreCase = true))
            }.sortedWith(compareBy({ rank(it) }, { it.name.lowercase() }))
            // The list is cleared and refilled rather than reassigned, because the adapter keeps a
            // reference to this exact list.
            visible.clear(); visible += filtered
            allTab.background = stateDrawable(red, activity, selected = !recentOnly)
            recentTab.background = stateDrawable(red, activity, selected = recentOnly)
            adapter.notifyDataSetChanged(); grid.scrollToPosition(0)
            status.text = "${visible.size} categories"
            empty.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
            // The empty text depends on the cause: the Recent tab with no query means nothing has
            // been opened yet, and any other case means the search matched nothing.
            empty.text = if (recentOnly && query.isEmpty()) {
                "Your recently opened categories will appear here."
            } else "No matching categories. Try another search."
        }
        allTab.setOnClickListener { recentOnly = false; applyFilter() }
        recentTab.setOnClickListener { recentOnly = true; applyFilter() }
        // Initial tab styling matches `recentOnly = false`, since `applyFilter` has not run yet at
        // this point.
        allTab.background = stateDrawable(red, activity, selected = true)
        recentTab.background = stateDrawable(red, activity)
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = applyFilter()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        dialog.setContentView(root)
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is the smaller of 92% of the screen and 1050dp, and height is 90% of the
            // screen. For example, at 1920px wide and density 2, the result is min(1766, 2100) =
            // 1766px.
            setLayout(
                minOf((activity.resources.displayMetrics.widthPixels * 0.92f).toInt(), dp(activity, 1050)),
                (activity.resources.displayMetrics.heightPixels * 0.90f).toInt()
            )
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.78f)
            // The window resizes for the keyboard but keeps it hidden when the dialog opens.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
        }
        // Initial focus goes to the All tab, not the search field.
        allTab.requestFocus()
        // The load always yields at least the synthetic "__all__" entry at the head of the list.
        // Hidden categories are removed and the rest are localized. If an exception occurs, only
        // the synthetic entry is shown. Back on the main dispatcher, the result replaces `source`
        // and triggers one refresh.
        val loadJob = activity.lifecycleScope.launch {
            val loaded = try {
                withContext(Dispatchers.IO) {
                    val raw = if (series) Catalog.seriesCategories(activity) else Catalog.vodCategories(activity)
                    listOf(Catalog.Category("__all__", if (series) "All series" else "All movies")) +
                        CategoryNames.localize(activity, raw.filterNot { it.id in Prefs.hidden(activity, section) })
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { listOf(Catalog.Category("__all__", if (series) "All series" else "All movies")) }
            source = loaded.toMutableList(); applyFilter()
        }
        // Cancelling on dismiss stops a slow load from calling `applyFilter` on views that are no
        // longer shown.
        dialog.setOnDismissListener { loadJob.cancel() }
    }

    /**
     * Converts dp to whole pixels by truncation. For example, 24dp at density 2.75 gives 66px.
     */
    private fun dp(activity: AppCompatActivity, value: Int) =
        (value * activity.resources.displayMetrics.density).toInt()
    /**
     * With the default stroke of 0, a 1dp stroke is still drawn, using that color value.
     */
    private fun shape(activity: AppCompatActivity, color: Int, stroke: Int = 0) =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(activity, 12).toFloat(); setStroke(dp(activity, 1), stroke) }
    /**
     * StateListDrawable picks the first state set that matches, so focused and pressed override
     * the selected look. The empty state set matches everything, so it must stay last.
     */
    private fun stateDrawable(red: Int, activity: AppCompatActivity, selected: Boolean = false): StateListDrawable =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(activity, 0xFF39171D.toInt(), red))
            addState(intArrayOf(android.R.attr.state_pressed), shape(activity, 0xFF39171D.toInt(), red))
            addState(intArrayOf(), shape(activity, if (selected) 0xFF291419.toInt() else 0xFF19191F.toInt(),
                if (selected) red else 0xFF303037.toInt()))
        }
    /**
     * `sp` is applied as a float text size in the TextView's default unit. Callers pass the color
     * only where it differs from white.
     */
    private fun makeText(activity: AppCompatActivity, text: String, sp: Int, color: Int = Color.WHITE) =
        TextView(activity).apply { this.text = text; textSize = sp.toFloat(); setTextColor(color) }
}
