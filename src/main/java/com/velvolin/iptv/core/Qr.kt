/*
 * Renders QR codes for the pairing and support screens.
 */
package com.velvolin.iptv.core

import android.graphics.Bitmap

/** QR rendering. */
object Qr {
    /** A [size] x [size] bitmap of the QR code of [content]. */
    fun bitmap(content: String, size: Int): Bitmap = TODO("issue 3")
}
