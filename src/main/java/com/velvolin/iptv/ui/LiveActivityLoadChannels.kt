/*
 * Loads a category's live channels and favourites, fills the channel list, scrolls to a requested
 * stream and can start playback; a token check drops results from a load that has been superseded.
 */
package com.velvolin.iptv.ui

import com.velvolin.iptv.core.Catalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveActivity.loadChannelsAndShow(
        token: Int,
        playStreamId: String?,
        autoStart: Boolean,
        providerCategoryId: String?,
    ) {
        val channels = try {
            Catalog.liveStreams(this, providerCategoryId)
        } catch (e: Throwable) {
            // A failed catalog fetch shows an empty list instead of propagating.
            emptyList()
        }
        val favs = withContext(Dispatchers.IO) { loadFavs(this@loadChannelsAndShow) }
        // A newer load has started meanwhile
        if (token != loadToken) return

        liveChannels = channels
        channelAdapter.submit(channels, favs)
        var target = 0
        if (playStreamId != null) {
            val i = channels.indexOfFirst { it.streamId == playStreamId }
            // An unknown stream id falls back to the first channel.
            if (i >= 0) target = i
        }
        b.rvChannels.scrollToPosition(target)
        if (channels.isNotEmpty() && autoStart) {
            playChannel(target)
        }
    }
