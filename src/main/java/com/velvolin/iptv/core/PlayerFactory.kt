/*
 * Builds the app's ExoPlayer with the server tuning kept in Prefs: the start buffer
 * (Prefs.bufferMs), the decoder choice (Prefs.effDecoder) and, for live streams, the distance kept
 * behind the live edge (Prefs.liveOffsetMs).
 */
package com.velvolin.iptv.core

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

/** The app's player. */
object PlayerFactory {
    /**
     * A new player; the caller releases it. Playback starts once [Prefs.bufferMs] of media is
     * buffered (at least 5 s after a stall); decoders follow [Prefs.effDecoder] ("hw" puts
     * hardware decoders first, "sw" software ones, anything else keeps the device's order, each
     * falling back to the next decoder when one fails); a live stream plays [Prefs.liveOffsetMs]
     * behind its edge unless the stream says otherwise.
     */
    fun build(ctx: Context): ExoPlayer {
        val buffer = Prefs.bufferMs(ctx)
        val load = DefaultLoadControl.Builder().setBufferDurationsMs(
            DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
            DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
            buffer,
            maxOf(buffer, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS),
        ).build()
        val renderers = DefaultRenderersFactory(ctx)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector(codecSelector(Prefs.effDecoder(ctx)))
        val sources = Sources(DefaultMediaSourceFactory(ctx).setLiveTargetOffsetMs(Prefs.liveOffsetMs(ctx)),
            ProgressiveMediaSource.Factory(DefaultDataSource.Factory(ctx)))
        return ExoPlayer.Builder(ctx, renderers).setLoadControl(load).setMediaSourceFactory(sources).build()
    }

    /**
     * The default media sources; a stream of a kind this build has no module for (HLS here) goes
     * to the progressive source instead, so the player still holds the item and reports the
     * failure as a playback error rather than throwing from setMediaItem.
     */
    private class Sources(
        private val main: DefaultMediaSourceFactory,
        private val plain: ProgressiveMediaSource.Factory,
    ) : MediaSource.Factory by main {
        override fun createMediaSource(mediaItem: MediaItem): MediaSource =
            runCatching { main.createMediaSource(mediaItem) }.getOrElse { plain.createMediaSource(mediaItem) }
    }

    /** The device's decoders for a format, ordered by the [decoder] choice ("hw", "sw" or "auto"). */
    private fun codecSelector(decoder: String) = MediaCodecSelector { mime, secure, tunneling ->
        val all = MediaCodecUtil.getDecoderInfos(mime, secure, tunneling)
        when (decoder) {
            "hw" -> all.sortedBy { !it.hardwareAccelerated }
            "sw" -> all.sortedBy { !it.softwareOnly }
            else -> all
        }
    }
}
