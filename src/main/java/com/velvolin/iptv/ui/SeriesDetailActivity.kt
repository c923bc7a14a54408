/*
 * A series' detail screen, opened with the extras "series_id", "series_name", "series_cover" and
 * "auto_resume": the provider's series info read through XtreamApi (Catalog.seriesInfo), a
 * season picker, the season's episodes with watched and progress marks from the Library, playing an
 * episode (remembered for reports), the trailer and a problem report. With "auto_resume" the
 * episode to resume plays as soon as the episodes are known.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Reporter
import com.velvolin.iptv.core.xtream.XtreamApi
import com.velvolin.iptv.databinding.ActivitySeriesDetailBinding
import com.velvolin.iptv.databinding.ItemEpisodeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailActivity : AppCompatActivity() {

    /** One episode of the provider's list; [url] is where it plays. */
    data class Episode(
        val id: String,
        val season: Int,
        val number: Int,
        val title: String,
        val meta: String,
        val url: String,
    )

    private lateinit var b: ActivitySeriesDetailBinding
    private val seriesId get() = intent.getStringExtra("series_id").orEmpty()
    private val seriesName get() = intent.getStringExtra("series_name").orEmpty()
    private val cover get() = intent.getStringExtra("series_cover")
    /** Every episode, in season and episode order. */
    internal var episodes: List<Episode> = emptyList()
        private set
    private var seasons: List<Int> = emptyList()
    private var shown: List<Episode> = emptyList()
    private var trailerId: String? = null
    private val adapter = EpisodeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySeriesDetailBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.screenTitle.text = seriesName
        if (!cover.isNullOrBlank()) { b.cover.load(cover); b.backdrop.load(cover) }
        b.btnBack.setOnClickListener { finish() }
        b.btnTrailer.setOnClickListener {
            MovieDetailActivity.playTrailer(b.trailer, trailerId)
            b.trailerScrim.visibility = b.trailer.visibility
        }
        b.btnReport.setOnClickListener {
            Reporter.show(this, Reporter.Kind.SERIES, seriesName, seriesId,
                playbackUrl = Reporter.lastEpisodeUrl(this, seriesId))
        }
        onBackPressedDispatcher.addCallback(this) {
            if (b.trailer.visibility == View.VISIBLE) {
                MovieDetailActivity.closeTrailer(b.trailer)
                b.trailerScrim.visibility = View.GONE
            } else finish()
        }
        b.rvEpisodes.layoutManager = LinearLayoutManager(this)
        b.rvEpisodes.adapter = adapter
        b.seasonSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = showSeason(seasons[pos])
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
        b.status.setText(R.string.loading)
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { Catalog.seriesInfo(this@SeriesDetailActivity, seriesId) }
            show(info)
        }
    }

    override fun onResume() {
        super.onResume()
        // The player may have just saved progress.
        adapter.notifyDataSetChanged()
    }

    private fun show(info: XtreamApi.SeriesInfo?) {
        b.info.text = listOfNotNull(
            listOfNotNull(info?.released?.take(4), info?.genre, info?.rating?.let { "★ $it" })
                .joinToString(" · ").takeIf { it.isNotEmpty() },
            info?.plot ?: getString(R.string.no_description),
        ).joinToString("\n")
        trailerId = info?.trailer
        episodes = info?.seasons.orEmpty().values.flatten().mapNotNull { episode(it) }
        seasons = episodes.map { it.season }.distinct()
        if (episodes.isEmpty()) { b.status.setText(R.string.no_episodes); return }
        b.status.visibility = View.GONE
        val resume = if (intent.getBooleanExtra("auto_resume", false)) toResume() else null
        b.seasonSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            seasons.map { getString(R.string.season_n, it) })
        val start = seasons.indexOf(resume?.season ?: seasons.first())
        b.seasonSpinner.setSelection(start)
        showSeason(seasons[start])
        if (resume != null) play(resume)
    }

    /** One row of the provider's episode [e], played at Catalog.episodeUrl; null without a line. */
    private fun episode(e: XtreamApi.Episode): Episode? {
        val url = Catalog.episodeUrl(this, e.id, e.ext) ?: return null
        val title = e.title.ifBlank { getString(R.string.episode_number, e.number) }
        return Episode(e.id, e.season, e.number, title, listOfNotNull(e.duration, e.plot).joinToString(" · "), url)
    }

    /**
     * The episode to resume: the series' latest in the history, or the one after it when that
     * one was finished; null when nothing of the series was watched.
     */
    private fun toResume(): Episode? {
        val last = Library.recents(this).firstOrNull { it.type == "ep" && it.seriesId == seriesId } ?: return null
        val i = episodes.indexOfFirst { it.id == last.id }
        if (i < 0) return null
        return if (last.finished) episodes.getOrNull(i + 1) ?: episodes[i] else episodes[i]
    }

    private fun showSeason(season: Int) {
        shown = episodes.filter { it.season == season }
        adapter.notifyDataSetChanged()
    }

    /** Plays [ep] under the series, remembering it as the series' last played URL for reports. */
    private fun play(ep: Episode) {
        Reporter.rememberEpisode(this, seriesId, ep.url)
        PlayerActivity.start(this, ep.url, ep.title, streamId = ep.id, type = "ep",
            parentId = seriesId, image = cover)
    }

    private inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.VH>() {
        inner class VH(val v: ItemEpisodeBinding) : RecyclerView.ViewHolder(v.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemEpisodeBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = shown.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ep = shown[position]
            val r = Library.progress(this@SeriesDetailActivity, "ep", ep.id)
            holder.v.epNumber.text = ep.number.toString()
            holder.v.epTitle.text = ep.title
            holder.v.epMeta.text = ep.meta
            holder.v.epWatched.visibility = if (r?.finished == true) View.VISIBLE else View.GONE
            holder.v.epProgress.visibility = if (r != null && !r.finished && r.percent in 1..99) View.VISIBLE else View.GONE
            holder.v.epProgress.progress = r?.percent ?: 0
            holder.v.root.setOnClickListener { play(ep) }
        }
    }
}
