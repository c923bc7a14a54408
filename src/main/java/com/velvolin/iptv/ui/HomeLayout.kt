/*
 * What each home style arranges on the bound home: the support button, shown only while
 * Prefs.supportEnabled, the operator's colours on the clock and the footer marquee, and the
 * counts beside the labels in the styles whose tiles are rows.
 */
package com.velvolin.iptv.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Prefs

object HomeLayout {
    /**
     * Arranges the views under [root], the bound home, for home style [style]: hides the support
     * button while support is off, tints the marquee with the operator's accent and the clock and
     * date with its text colour, and in the row styles (list 3, Televizo 9) sets each count 16dp
     * after its label.
     */
    fun prepare(root: View, style: Int) {
        root.findViewById<View?>(R.id.btn_support)?.visibility =
            if (Prefs.supportEnabled(root.context)) View.VISIBLE else View.GONE
        BrandManager.applyAccent(root.findViewById(R.id.marquee))
        BrandManager.applyTextColor(root.findViewById<TextView?>(R.id.clock), root.findViewById(R.id.date))
        if (style != 3 && style != 9) return
        val gap = (16 * root.resources.displayMetrics.density).toInt()
        for (id in intArrayOf(R.id.count_live, R.id.count_movies, R.id.count_series, R.id.count_catchup)) {
            val v = root.findViewById<View?>(id) ?: continue
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.marginStart = gap; v.layoutParams = it }
        }
    }
}
