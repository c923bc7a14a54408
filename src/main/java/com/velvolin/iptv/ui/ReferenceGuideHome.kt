/*
 * Home style 6 (TiviMate look): a guide-like home around the bound home views, listing the live
 * channels and what is on now, started and stopped with HomeActivity.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Xmltv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps [content], the bound home root, so every tile and button keeps working; [root] is the
 * view HomeActivity sets as its content: the tiles on top and the channel list below, one row a
 * channel ("BBC One · News at Six"), a click playing it.
 */
class ReferenceGuideHome(private val activity: AppCompatActivity, private val content: View) {

    /** Channels listed. */
    private var channels: List<Catalog.Channel> = emptyList()
    private val rows = Rows { i -> play(channels[i]) }
    private val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = rows }
    private var ticker: Job? = null

    /** The wrapper view holding [content]. */
    val root: View = referenceFrame(content, list, row = false)

    /**
     * Starts the list: it is filled once the live channels are loaded and its "now" titles are
     * read again every minute while Home is visible.
     */
    fun start() {
        ticker?.cancel()
        ticker = activity.lifecycleScope.launch {
            HomeShowcase.awaitSections("live")
            while (isActive) { load(); delay(60_000) }
        }
    }

    /** Stops what [start] started. */
    fun stop() { ticker?.cancel(); ticker = null }

    /** Back in the channel list returns to the tiles; true when consumed. */
    fun dispatch(event: KeyEvent): Boolean = backToTiles(event, content, list)

    /** Reads the first 200 visible channels and, from the guide already loaded or loaded now, their current programmes. */
    private suspend fun load() {
        val (list, titles) = withContext(Dispatchers.IO) {
            val out = Prefs.hidden(activity, "live") + Prefs.parentalCats(activity, "live")
            val list = runCatching { Catalog.liveStreams(activity, null) }.getOrDefault(emptyList())
                .filter { it.categoryId !in out }.take(200)
            val url = Catalog.guideUrl(activity)
            val now = System.currentTimeMillis()
            list to list.map { ch ->
                val on = if (url == null) null else runCatching { Xmltv.programmes(activity, url, ch.epgId, ch.name) }
                    .getOrNull()?.firstOrNull { now >= it.startMs && now < it.endMs }?.title
                if (on == null) ch.name else "${ch.name}  ·  $on"
            }
        }
        channels = list
        rows.show(titles)
    }

    private fun play(ch: Catalog.Channel) {
        val url = Catalog.liveUrl(activity, ch) ?: return
        PlayerActivity.start(activity, url, ch.name, isLive = true, streamId = ch.streamId, epgId = ch.epgId)
    }
}

/** Focusable one-line text rows; a click gives the row's index. */
internal class Rows(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<String> = emptyList()

    fun show(list: List<String>) { items = list; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val d = parent.resources.displayMetrics.density
        val v = TextView(parent.context).apply {
            isFocusable = true; isClickable = true; textSize = 16f; maxLines = 1
            setPadding((24 * d).toInt(), (10 * d).toInt(), (24 * d).toInt(), (10 * d).toInt())
            setBackgroundResource(R.drawable.reference_category_focus)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position]
        holder.itemView.setOnClickListener { holder.bindingAdapterPosition.takeIf { it >= 0 }?.let(onClick) }
    }

    override fun getItemCount(): Int = items.size
}
