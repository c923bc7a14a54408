/*
 * The catch-up screen opened from Home's Catch-up tile: the live channels whose provider archive is
 * on, the past programmes of a chosen channel as the provider's archive lists them, and playing
 * one in PlayerActivity through the provider's timeshift URL.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class CatchupActivity : AppCompatActivity() {

    /** The channels with an archive, as listed. */
    internal var archiveChannels: List<Catalog.Channel> = emptyList()
        private set

    /** The chosen channel's past programmes, newest first. */
    internal var programmes: List<Catalog.EpgEntry> = emptyList()
        private set

    private var channel: Catalog.Channel? = null
    private var token = 0
    private lateinit var empty: TextView
    private val channelRows = Rows<Catalog.Channel>(R.layout.item_channel, { v, ch ->
        v.findViewById<TextView>(R.id.name).text = ch.name
    }) { showChannel(it) }
    private val programmeRows = Rows<Catalog.EpgEntry>(R.layout.item_epg, { v, p ->
        v.findViewById<TextView>(R.id.time).text = timeFmt().format(Date(p.startMs))
        v.findViewById<TextView>(R.id.title).text = p.title
    }) { play(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catchup)
        empty = findViewById(R.id.empty)
        for ((id, rows) in listOf(R.id.rv_channels to channelRows, R.id.rv_epg to programmeRows)) {
            findViewById<RecyclerView>(id).apply { layoutManager = LinearLayoutManager(context); adapter = rows }
        }
        lifecycleScope.launch {
            val hidden = Prefs.hidden(this@CatchupActivity, "live")
            archiveChannels = runCatching { Catalog.liveStreams(this@CatchupActivity, null) }.getOrDefault(emptyList())
                .filter { it.archive && it.categoryId !in hidden }
            channelRows.submit(archiveChannels)
            message(if (archiveChannels.isEmpty()) R.string.no_catchup_channels else R.string.select_a_channel)
        }
    }

    private fun message(res: Int?) {
        empty.isVisible = res != null
        if (res != null) empty.setText(res)
    }

    /** Lists the past programmes of [ch] (after the PIN when the channel is locked). */
    internal fun showChannel(ch: Catalog.Channel) = ParentalGate.openItem(this, "live:${ch.streamId}") {
        channel = ch
        val t = ++token
        programmeRows.submit(emptyList())
        message(null)
        lifecycleScope.launch {
            val list = Catalog.archive(this@CatchupActivity, ch)
            if (t != token) return@launch
            programmes = list
            programmeRows.submit(programmes)
            message(if (programmes.isEmpty()) R.string.no_replay_recordings else null)
        }
    }

    private fun play(p: Catalog.EpgEntry) {
        val ch = channel ?: return
        val url = Catalog.archiveUrl(this, ch, p.startMs, p.endMs) ?: return
        PlayerActivity.start(this, url, "${ch.name}: ${p.title}")
    }

    private fun timeFmt() = SimpleDateFormat(if (Prefs.is24h(this)) "EEE d MMM HH:mm" else "EEE d MMM h:mm a", Locale.getDefault())

    /** A plain list of [layout] rows bound by [bind], calling [click] with the row's item. */
    private class Rows<T>(
        private val layout: Int,
        private val bind: (View, T) -> Unit,
        private val click: (T) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<T> = emptyList()

        fun submit(list: List<T>) { items = list; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            bind(holder.itemView, item)
            holder.itemView.setOnClickListener { click(item) }
        }

        override fun getItemCount(): Int = items.size
    }
}
