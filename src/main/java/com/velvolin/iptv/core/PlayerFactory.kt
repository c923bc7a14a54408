/*
 * Builds the app's ExoPlayer with the server tuning kept in Prefs.
 */
package com.velvolin.iptv.core

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

/** The app's player. */
object PlayerFactory {
    /** A new player; the caller releases it. */
    fun build(ctx: Context): ExoPlayer = TODO("issue 7")
}
