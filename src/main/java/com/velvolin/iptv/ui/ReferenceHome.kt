/*
 * What the reference home styles (6 to 11) add to the bound home views themselves: the card look of
 * their profile on the tiles, and for 8, 9 and 11 the focus look of ReferenceUi.
 */
package com.velvolin.iptv.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R

object ReferenceHome {
    /**
     * Prepares the tiles under [root], the bound home, for home style [style]: the profile card
     * (TiviMate 6, XCI 7, Smarters 8, Televizo 9, Apple TV 11) behind each tile, with the platform
     * focus highlight turned off for 8, 9 and 11, whose cards show focus themselves. Styles 0..5
     * are left as they are.
     */
    fun bind(activity: AppCompatActivity, root: View, style: Int) {
        val card = when (style) {
            6 -> R.drawable.profile_tvguide_card
            7 -> R.drawable.profile_xci_card
            8 -> R.drawable.profile_smarters_card
            9 -> R.drawable.profile_televizo_card
            11 -> R.drawable.profile_appletv_card
            else -> return
        }
        for (id in intArrayOf(R.id.tile_live, R.id.tile_movies, R.id.tile_series, R.id.tile_catchup)) {
            val tile = root.findViewById<View?>(id) ?: continue
            tile.setBackgroundResource(card)
            if (style in listOf(8, 9, 11)) ReferenceUi.own(tile)
        }
    }
}
