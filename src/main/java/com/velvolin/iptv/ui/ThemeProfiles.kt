/*
 * The home styles' profiles: which activity_home* layout each style inflates, how many poster
 * columns its grids use, whether its home shows rails, and the TrexProfile_* look it applies to
 * the screens it covers.
 */
package com.velvolin.iptv.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.annotation.LayoutRes
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs

object ThemeProfiles {

    /** The browsing screens a profile look covers (exact classes: the see-through style 6 settings drawer keeps its own). */
    private val covered: Set<Class<out Activity>> = setOf(
        HomeActivity::class.java, LiveActivity::class.java, VodActivity::class.java,
        SeriesActivity::class.java, CinemaActivity::class.java, CatchupActivity::class.java,
        SearchActivity::class.java, GuideActivity::class.java, SettingsActivity::class.java,
        PlaylistsActivity::class.java, MovieDetailActivity::class.java, SeriesDetailActivity::class.java,
    )

    /** The TrexProfile_* overlay of home style [style]; null for the plain styles 0..5. */
    private fun profile(style: Int): Int? = when (style) {
        6 -> R.style.TrexProfile_Guide
        7 -> R.style.TrexProfile_Xci
        8 -> R.style.TrexProfile_Smarters
        9 -> R.style.TrexProfile_Televizo
        11 -> R.style.TrexProfile_Apple
        else -> null
    }

    /**
     * Applies the current style's profile (colours and window background) to every covered screen
     * as it is created, before its views are inflated. For example, with style 9 Home and the movie
     * list take the Televizo colours, while the boot and pairing screens keep the plain theme.
     */
    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : OnActivityCreated() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity.javaClass !in covered) return
                val style = profile(Prefs.homeStyle(activity)) ?: return
                activity.theme.applyStyle(style, true)
                // AppCompat has already set the window background from the plain theme.
                val a = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
                a.getDrawable(0)?.let { activity.window.setBackgroundDrawable(it) }
                a.recycle()
            }
        })
    }

    /**
     * Poster columns for the current style: 7 for the TiviMate look (6), 5 for the reference
     * looks 8, 9 and 11, [gridDefault] otherwise.
     */
    fun posterColumns(ctx: Context, gridDefault: Int): Int = when (Prefs.homeStyle(ctx)) {
        6 -> 7
        8, 9, 11 -> 5
        else -> gridDefault
    }

    /** The home layout inflated for home style [style] (ids 0..9 and 11; anything else gets the grid). */
    @LayoutRes
    fun homeLayout(style: Int): Int = when (style) {
        1 -> R.layout.activity_home_cluster
        2 -> R.layout.activity_home_hero
        3 -> R.layout.activity_home_list
        4 -> R.layout.activity_home_backdrop
        5 -> R.layout.activity_home_showcase
        6 -> R.layout.activity_home_tvguide
        7 -> R.layout.activity_home_xci
        8 -> R.layout.activity_home_smarters
        9 -> R.layout.activity_home_televizo
        11 -> R.layout.activity_home_appletv
        else -> R.layout.activity_home
    }

    /** True when home style [style] shows rails of the newest movies and series: showcase (5) and discovery (8, 11). */
    fun hasRails(style: Int): Boolean = style == 5 || style == 8 || style == 11
}
