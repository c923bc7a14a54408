/*
 * The sci-fi tile panel drawn behind Settings' footer and tiles, sized in pixels from the screen
 * density: a dark translucent plate with chamfered corners, a thin cyan outline, and brighter
 * bracket marks on the top-left and bottom-right corners.
 */
package com.velvolin.iptv.ui.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A panel background; [density] converts its dp measures to pixels. For example, at density 2
 * the corners are cut by 20px and the outline is 2px wide.
 */
class SciFiTileDrawable(private val density: Float) : Drawable() {

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC0B1622.toInt() }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = density; color = 0x9900C8FF.toInt()
    }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2 * density; color = 0xFF00E5FF.toInt()
    }
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val r = bounds
        if (r.isEmpty) return
        val h = density / 2
        val l = r.left + h; val t = r.top + h; val rt = r.right - h; val b = r.bottom - h
        // The cut is 10dp, but never more than a third of the shorter side.
        val c = minOf(10 * density, (rt - l) / 3, (b - t) / 3)
        path.reset()
        path.moveTo(l + c, t); path.lineTo(rt, t); path.lineTo(rt, b - c)
        path.lineTo(rt - c, b); path.lineTo(l, b); path.lineTo(l, t + c); path.close()
        canvas.drawPath(path, fill)
        canvas.drawPath(path, line)
        val m = 2 * c
        canvas.drawLine(l, t + c + m, l, t + c, mark); canvas.drawLine(l, t + c, l + c, t, mark)
        canvas.drawLine(l + c, t, l + c + m, t, mark)
        canvas.drawLine(rt, b - c - m, rt, b - c, mark); canvas.drawLine(rt, b - c, rt - c, b, mark)
        canvas.drawLine(rt - c, b, rt - c - m, b, mark)
    }

    /** Applies [alpha] (0..255) to every part of the panel. */
    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha * 0xCC / 255; line.alpha = alpha * 0x99 / 255; mark.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter; line.colorFilter = colorFilter; mark.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
