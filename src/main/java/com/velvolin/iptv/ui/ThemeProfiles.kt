/*
 * The home styles' profiles: which activity_home* layout each style inflates, how many poster
 * columns its grids use, whether its home shows rails, and the TrexProfile_* look it applies to
 * the screens it covers. Written by issue 9; until then only install exists, as a no-op, because
 * App.onCreate calls it on every start.
 */
package com.velvolin.iptv.ui

import android.app.Application
import android.content.Context
import androidx.annotation.LayoutRes

object ThemeProfiles {

    /**
     * Hooks the style looks into every screen. Issue 9 writes it; for now it does nothing, so the
     * app starts with the plain theme.
     */
    fun install(app: Application) {
        // Intentionally empty until issue 9: App.onCreate calls this on every start.
    }

    /** Poster columns for the current style, [gridDefault] when the style keeps the default. */
    fun posterColumns(ctx: Context, gridDefault: Int): Int = TODO("issue 9")

    /** The home layout inflated for home style [style] (ids 0..9 and 11). */
    @LayoutRes
    fun homeLayout(style: Int): Int = TODO("issue 9")

    /** True when home style [style] shows the showcase rails on Home. */
    fun hasRails(style: Int): Boolean = TODO("issue 9")
}
