/*
 * Live TV: the categories with their counts, Favourites, the channel list of the chosen category
 * and playing a channel, reopening at the last one. Written by issue 7. The members that
 * loadChannelsAndShow (LiveActivityLoadChannels.kt) reads are declared here, internal so that file
 * reaches them.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.databinding.ActivityLiveBinding

class LiveActivity : AppCompatActivity() {

    /** The activity_live views; set in onCreate. */
    internal lateinit var b: ActivityLiveBinding

    /**
     * Bumped by every channel load; a load that finds a newer value when it ends drops its result.
     */
    internal var loadToken = 0

    /** The channels of the category on screen, in list order. */
    internal var liveChannels: List<Catalog.Channel> = emptyList()

    /** The channel list's adapter. */
    internal val channelAdapter = ChannelAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 7")
    }

    /** Plays the channel at [index] of [liveChannels]. */
    internal fun playChannel(index: Int): Unit = TODO("issue 7")

    /** The stream ids of the live channels the user marked as favourites. */
    internal fun loadFavs(ctx: Context): Set<String> = TODO("issue 7")

    /** The channel list (item_channel rows), with favourites marked. */
    inner class ChannelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /** Shows [channels], marking those whose stream id is in [favs]. */
        fun submit(channels: List<Catalog.Channel>, favs: Set<String>): Unit = TODO("issue 7")

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            TODO("issue 7")

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int): Unit =
            TODO("issue 7")

        override fun getItemCount(): Int = TODO("issue 7")
    }
}
