/*
 * Live TV: the categories with their counts (Favourites first, hidden ones left out), the channel
 * list of the chosen category in the Prefs.liveSort order and the Prefs.layout form, playing a
 * channel in PlayerActivity, and reopening at the last channel (Prefs.lastLiveStreamId and
 * lastLiveCategoryId), playing it at once when Prefs.autoPlay is on. A long press on a channel
 * toggles its favourite and lock, on a category its lock, through ParentalGate. The members that
 * loadChannelsAndShow (LiveActivityLoadChannels.kt) reads are internal so that file reaches them.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.databinding.ActivityLiveBinding
import com.velvolin.iptv.ui.live.CategoryAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveActivity : AppCompatActivity() {

    /** The activity_live views; set in onCreate. */
    internal lateinit var b: ActivityLiveBinding

    /**
     * Bumped by every channel load; a load that finds a newer value when it ends drops its result.
     */
    internal var loadToken = 0

    /** The channels of the category on screen, in the provider's order. */
    internal var liveChannels: List<Catalog.Channel> = emptyList()

    /** The channel list's adapter. */
    internal val channelAdapter = ChannelAdapter()

    /** The id of the category on screen ([FAV_ID] for Favourites). */
    internal var categoryId = ""
        private set

    /** Every live channel, for the categories' counts. */
    private var allChannels: List<Catalog.Channel> = emptyList()

    private val categoryAdapter: CategoryAdapter = CategoryAdapter(
        R.layout.item_category_count,
        onLongClick = { cat, _ ->
            if (cat.id != FAV_ID) ParentalGate.categoryLockMenu(this, SECTION, cat.name, cat.id)
        },
    ) { cat, pos ->
        ParentalGate.openCategory(this, SECTION, cat.id) {
            categoryAdapter.select(pos)
            showCategory(cat.id, null, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLiveBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.rvCategories.layoutManager = LinearLayoutManager(this)
        b.rvCategories.adapter = categoryAdapter
        b.rvChannels.layoutManager =
            if (Prefs.layout(this) == "list") LinearLayoutManager(this) else GridLayoutManager(this, 3)
        b.rvChannels.adapter = channelAdapter
        lifecycleScope.launch { loadCategories() }
    }

    /** Lists Favourites and the visible categories with their counts, then opens the last or first one. */
    private suspend fun loadCategories() {
        val hidden = Prefs.hidden(this, SECTION)
        val cats = runCatching { Catalog.liveCategories(this) }.getOrDefault(emptyList()).filterNot { it.id in hidden }
        allChannels = runCatching { Catalog.liveStreams(this, null) }.getOrDefault(emptyList())
        val list = listOf(Catalog.Category(FAV_ID, getString(R.string.favorites))) + cats
        categoryAdapter.submit(list)
        updateCounts(withContext(Dispatchers.IO) { loadFavs(this@LiveActivity) })
        // Reopen at the last category; else the first provider category, else Favourites.
        val last = Prefs.lastLiveCategoryId(this)
        val pos = list.indexOfFirst { it.id == last }.takeIf { it >= 0 } ?: if (list.size > 1) 1 else 0
        val cat = list[pos]
        categoryAdapter.select(pos)
        b.rvCategories.scrollToPosition(pos)
        val reopen = cat.id == last
        ParentalGate.openCategory(this, SECTION, cat.id) {
            showCategory(cat.id, if (reopen) Prefs.lastLiveStreamId(this) else null, reopen && Prefs.autoPlay(this))
        }
    }

    private fun updateCounts(favs: Set<String>) {
        categoryAdapter.setCounts(
            allChannels.groupingBy { it.categoryId.orEmpty() }.eachCount() +
                (FAV_ID to allChannels.count { it.streamId in favs })
        )
    }

    /**
     * Shows the channels of category [id], scrolled to [playStreamId] (the first channel when it is
     * null or absent), playing it when [autoStart].
     */
    internal fun showCategory(id: String, playStreamId: String?, autoStart: Boolean) {
        categoryId = id
        val token = ++loadToken
        lifecycleScope.launch {
            if (id == FAV_ID) {
                val channels = runCatching { liveChannelsOf(this@LiveActivity, FAV_ID) }.getOrDefault(emptyList())
                if (token != loadToken) return@launch
                liveChannels = channels
                channelAdapter.submit(channels, withContext(Dispatchers.IO) { loadFavs(this@LiveActivity) })
                val i = channels.indexOfFirst { it.streamId == playStreamId }
                if (autoStart && i >= 0) playChannel(i)
            } else {
                loadChannelsAndShow(token, playStreamId, autoStart, id)
            }
            if (token != loadToken) return@launch
            b.empty.setText(if (id == FAV_ID) R.string.no_fav_channels else R.string.no_channels_here)
            b.empty.isVisible = liveChannels.isEmpty()
            // The list shows the channels sorted, so the requested one is looked up in that order.
            b.rvChannels.scrollToPosition(channelAdapter.positionOf(playStreamId))
        }
    }

    /**
     * Plays the channel at [index] of [liveChannels] (after the PIN when it is locked), keeping it
     * as the last channel.
     */
    internal fun playChannel(index: Int) {
        val ch = liveChannels.getOrNull(index) ?: return
        ParentalGate.openItem(this, lockKey(ch)) {
            val url = Catalog.liveUrl(this, ch)
            if (url == null) {
                Toast.makeText(this, R.string.cant_play_channel, Toast.LENGTH_SHORT).show()
                return@openItem
            }
            Prefs.setLastLive(this, ch.streamId, categoryId)
            PlayerActivity.start(this, url, ch.name, isLive = true, streamId = ch.streamId,
                epgId = ch.epgId, category = categoryId)
        }
    }

    /** The stream ids of the live channels the user marked as favourites. */
    internal fun loadFavs(ctx: Context): Set<String> = liveFavorites(ctx)

    /** The long-press menu of [ch]: favourite and lock toggles. */
    private fun channelMenu(ch: Catalog.Channel) {
        ParentalGate.longPressMenu(this, ch.name,
            Library.isFavorite(this, "live", ch.streamId), Prefs.isItemLocked(this, lockKey(ch)),
            {
                val added = Library.toggleFavorite(this, Library.FavItem("live", ch.streamId, ch.name, ch.icon))
                Toast.makeText(this, if (added) R.string.added_fav else R.string.removed_fav, Toast.LENGTH_SHORT).show()
                val favs = loadFavs(this)
                updateCounts(favs)
                if (categoryId == FAV_ID) showCategory(FAV_ID, null, false) else channelAdapter.submit(liveChannels, favs)
            },
            {
                val locked = Prefs.toggleItemLock(this, lockKey(ch))
                Toast.makeText(this, if (locked) R.string.locked else R.string.unlocked, Toast.LENGTH_SHORT).show()
            })
    }

    /** The channel list (item_channel rows), with favourites marked. */
    inner class ChannelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<Catalog.Channel> = emptyList()
        private var favs: Set<String> = emptySet()

        /** Shows [channels] in the Prefs.liveSort order, marking those whose stream id is in [favs]. */
        fun submit(channels: List<Catalog.Channel>, favs: Set<String>) {
            items = sortChannels(this@LiveActivity, channels)
            this.favs = favs
            notifyDataSetChanged()
        }

        /** The row of [streamId], 0 when it is not listed. */
        fun positionOf(streamId: String?): Int = items.indexOfFirst { it.streamId == streamId }.coerceAtLeast(0)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val ch = items[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.num).text = "${position + 1}"
            v.findViewById<TextView>(R.id.name).text = ch.name
            v.findViewById<ImageView>(R.id.fav_badge).isVisible = ch.streamId in favs
            val icon = v.findViewById<ImageView>(R.id.icon)
            // A row without an icon cancels a load that its earlier channel may still have running.
            if (ch.icon.isNullOrBlank()) icon.apply { dispose(); setImageResource(R.drawable.ic_live) }
            else icon.load(ch.icon) { error(R.drawable.ic_live) }
            v.setOnClickListener { playChannel(liveChannels.indexOf(ch)) }
            v.setOnLongClickListener { channelMenu(ch); true }
        }

        override fun getItemCount(): Int = items.size
    }

    companion object {
        /** The Favourites pseudo-category. */
        const val FAV_ID = "__fav__"
        private const val SECTION = "live"

        private fun lockKey(ch: Catalog.Channel) = "live:${ch.streamId}"
    }
}

/** The stream ids of the live channels marked as favourites (Library entries of type "live"). */
internal fun liveFavorites(ctx: Context): Set<String> =
    Library.favorites(ctx).filter { it.type == "live" }.mapTo(HashSet()) { it.id }

/**
 * The channels of a category as Live TV has them: the favourites for [LiveActivity.FAV_ID], else
 * the provider category [categoryId] (every channel when null), in the provider's order.
 */
internal suspend fun liveChannelsOf(ctx: Context, categoryId: String?): List<Catalog.Channel> {
    if (categoryId != LiveActivity.FAV_ID) return Catalog.liveStreams(ctx, categoryId)
    val favs = withContext(Dispatchers.IO) { liveFavorites(ctx) }
    return Catalog.liveStreams(ctx, null).filter { it.streamId in favs }
}

/**
 * [channels] in the Prefs.liveSort order: "name" sorts by name ignoring case ("abc", "BBC",
 * "cnn"), anything else keeps the provider's order.
 */
internal fun sortChannels(ctx: Context, channels: List<Catalog.Channel>): List<Catalog.Channel> =
    if (Prefs.liveSort(ctx) == "name") channels.sortedBy { it.name.lowercase() } else channels
