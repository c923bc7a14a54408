/*
 * Shared look of the reference home styles 8, 9 and 11 (IPTV Smarters, Televizo and Apple TV) for
 * views those screens draw themselves: own takes a view's focus look away from the platform, and
 * states builds the background that shows focus, selection and press in the style's colours.
 */
package com.velvolin.iptv.ui

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import com.velvolin.iptv.R

object ReferenceUi {

    /**
     * Marks [v] as drawn by a reference style: it is tagged with R.id.reference_shell, as style 6
     * cards are, and from API 26 the platform's default focus highlight is turned off, so only the
     * background from [states] shows focus.
     */
    fun own(v: View) {
        v.setTag(R.id.reference_shell, true)
        if (Build.VERSION.SDK_INT >= 26) v.defaultFocusHighlightEnabled = false
    }

    /**
     * The state background of a card in home style [scheme]: a filled, outlined shape in the
     * style's focus colour when focused or pressed, a thin outline in the same colour when
     * selected, and nothing otherwise. Corners follow the style: 8 gives 6dp, 9 gives 10dp and
     * 11 (and any other value) 14dp. For example, states(v, 11) focuses with a white outline.
     */
    fun states(v: View, scheme: Int): Drawable {
        val density = v.resources.displayMetrics.density
        val focus = when (scheme) {
            8 -> Color.rgb(33, 150, 243)
            9 -> Color.rgb(255, 152, 0)
            else -> Color.WHITE
        }
        val radius = density * when (scheme) { 8 -> 6f; 9 -> 10f; else -> 14f }
        fun shape(fill: Int, strokeDp: Float) = GradientDrawable().apply {
            cornerRadius = radius
            setColor(fill)
            if (strokeDp > 0f) setStroke((strokeDp * density).toInt().coerceAtLeast(1), focus)
        }
        // A translucent version of the focus colour fills the focused card; 0x33 is 20% alpha.
        val tint = (focus and 0x00FFFFFF) or 0x33000000
        // StateListDrawable takes the first matching set, so the empty set must come last.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(tint, 3f))
            addState(intArrayOf(android.R.attr.state_pressed), shape(tint, 3f))
            addState(intArrayOf(android.R.attr.state_selected), shape(Color.TRANSPARENT, 1.5f))
            addState(intArrayOf(), shape(Color.TRANSPARENT, 0f))
        }
    }
}
