/*
 * The artwork of the plain home styles: the pictures behind Home's tiles.
 */
package com.velvolin.iptv.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs

object HomeArtwork {
    /**
     * Puts the section cards behind the tiles under [root], the bound home: red Live TV, blue
     * Movies and violet Series cards (the large hero card for Live TV in the hero style, 2); the
     * catch-up tile keeps the plain tile.
     */
    fun setup(activity: AppCompatActivity, root: View) {
        val live = if (Prefs.homeStyle(activity) == 2) R.drawable.tile_hero else R.drawable.card_live_bg
        for ((id, art) in listOf(R.id.tile_live to live, R.id.tile_movies to R.drawable.card_movies_bg,
            R.id.tile_series to R.drawable.card_series_bg)) {
            root.findViewById<View?>(id)?.setBackgroundResource(art)
        }
    }
}
