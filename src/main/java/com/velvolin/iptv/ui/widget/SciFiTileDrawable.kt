/*
 * The sci-fi tile panel drawn behind Settings' footer and tiles, sized in pixels from the screen
 * density. Written by issue 10.
 */
package com.velvolin.iptv.ui.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable

/** A panel background; [density] converts its dp measures to pixels. */
class SciFiTileDrawable(private val density: Float) : Drawable() {

    override fun draw(canvas: Canvas): Unit = TODO("issue 10")

    override fun setAlpha(alpha: Int): Unit = TODO("issue 10")

    override fun setColorFilter(colorFilter: ColorFilter?): Unit = TODO("issue 10")

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = TODO("issue 10")
}
