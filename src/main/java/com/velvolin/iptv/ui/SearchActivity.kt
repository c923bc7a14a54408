/*
 * Searches live channels, movies and series by name and opens the chosen result. The three
 * catalogs load in parallel once, and after that each text change is debounced by 250 ms before
 * filter scans the in-memory lists on a background dispatcher. filter builds Row objects, each
 * carrying its own click action, and passes them to the inner adapter only if the input still
 * holds the same query. The loaded flag blocks filtering until all three lists are set, and
 * filterJob lets a newer keystroke cancel a running filter.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.CatalogSearch
import com.velvolin.iptv.databinding.ActivitySearchBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {

    private lateinit var b: ActivitySearchBinding
    private val adapter = SearchAdapter()
    private val debounce = Handler(Looper.getMainLooper())
    private var filterJob: Job? = null

    // Loaded once; filtering then runs over in-memory data.
    private var channels: List<Catalog.Channel> = emptyList()
    private var movies: List<Catalog.Movie> = emptyList()
    private var shows: List<Catalog.Show> = emptyList()
    /**
     * Stays false until all three awaits finish, so filter returns early before then.
     */
    private var loaded = false

    /** One search result row. [onClick] starts the right destination. */
    data class Row(
        val kind: String,
        val name: String,
        val image: String?,
        val onClick: () -> Unit,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter

        // Debounced live filtering as the user types.
        b.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Cancel any in-flight filter so a slow earlier query can
                // never land after the latest keystroke and replace the list.
                filterJob?.cancel()
                // The query is trimmed here and again at the staleness check, so "  news " and
                // "news" count as the same query.
                val q = s?.toString().orEmpty().trim()
                // Clearing every pending post means only the last keystroke within a 250 ms window
                // reaches filter.
                debounce.removeCallbacksAndMessages(null)
                debounce.postDelayed({ filter(q) }, 250)
            }
        })

        loadLibrary()
    }

    private fun loadLibrary() {
        b.status.visibility = View.VISIBLE
        b.status.showLoading(getString(R.string.loading_library))
        lifecycleScope.launch {
            // Pull the three catalogs in parallel.
            val chD = async { Catalog.liveStreams(this@SearchActivity, null) }
            val mvD = async { Catalog.vodStreams(this@SearchActivity, null) }
            val shD = async { Catalog.series(this@SearchActivity, null) }
            // All three requests start before the first await, so the total wait is about the
            // slowest request rather than their sum.
            channels = chD.await()
            movies = mvD.await()
            shows = shD.await()
            loaded = true
            b.status.text = getString(R.string.type_to_search)
            // Text typed while loading was dropped at the loaded check, so it is applied here once
            // the data is ready.
            filter(b.input.text?.toString().orEmpty().trim())
        }
    }

    private fun filter(q: String) {
        if (!loaded) return
        // filter can also be called directly from loadLibrary, so it cancels any earlier run
        // itself.
        filterJob?.cancel()
        // A blank query clears the list and shows the prompt without launching a job.
        if (q.isBlank()) {
            adapter.submit(emptyList())
            b.status.visibility = View.VISIBLE
            b.status.text = getString(R.string.type_to_search)
            return
        }
        // Run the filter on a background thread and guard against a stale
        // result overwriting a newer one (slow first query > fast second).
        filterJob = lifecycleScope.launch {
            val rows = withContext(Dispatchers.Default) {
                val out = ArrayList<Row>()
                // One matcher is built per query and reused as the predicate for all three kinds.
                val matches = CatalogSearch.matcher(q)
                // At most 60 matches per kind.
                channels.asSequence().filter { matches(it.name) }.take(60).forEach { c ->
                    out.add(Row("LIVE", c.name, c.icon) {
                        // The stream URL is resolved only on click, and a null URL makes the click
                        // do nothing.
                        val url = Catalog.liveUrl(this@SearchActivity, c)
                        if (url != null) PlayerActivity.start(this@SearchActivity, url, c.name, isLive = true, streamId = c.streamId, epgId = c.epgId)
                    })
                }
                // Rows are appended channels first, then movies, then series, so a query matching
                // 100 channels and 5 movies yields 60 LIVE rows followed by 5 MOVIE rows.
                movies.asSequence().filter { matches(it.name) }.take(60).forEach { m ->
                    out.add(Row("MOVIE", m.name, m.icon) {
                        val url = Catalog.movieUrl(this@SearchActivity, m)
                        if (url != null) PlayerActivity.start(this@SearchActivity, url, m.name)
                    })
                }
                shows.asSequence().filter { matches(it.name) }.take(60).forEach { s ->
                    out.add(Row("SERIES", s.name, s.cover) {
                        // Series open a detail screen instead of playing, with the id and name
                        // passed as extras under these keys.
                        startActivity(Intent(this@SearchActivity, SeriesDetailActivity::class.java)
                            .putExtra("series_id", s.seriesId)
                            .putExtra("series_name", s.name))
                    })
                }
                out
            }
            // Discard if the user has typed since (stale query).
            if (b.input.text.toString().trim() != q) return@launch
            b.status.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            // The text is set even when the view is hidden, so it is seen only when there are no
            // rows.
            b.status.text = "No results for “$q”"
            adapter.submit(rows)
        }
    }

    private inner class SearchAdapter : RecyclerView.Adapter<SearchAdapter.VH>() {
        private val items = ArrayList<Row>()
        /**
         * Replaces the whole list and redraws every row.
         */
        fun submit(list: List<Row>) { items.clear(); items.addAll(list); notifyDataSetChanged() }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val poster: ImageView = v.findViewById(R.id.poster)
            val name: TextView = v.findViewById(R.id.name)
            val kind: TextView = v.findViewById(R.id.kind)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val r = items[position]
            holder.name.text = r.name
            holder.kind.text = r.kind
            // Any kind other than LIVE, including SERIES, falls back to the movies icon.
            val placeholder = if (r.kind == "LIVE") R.drawable.ic_live else R.drawable.ic_movies
            if (r.image.isNullOrBlank()) {
                holder.poster.dispose()
                holder.poster.setImageResource(placeholder)
            } else {
                // The image is loaded into the view, with the placeholder shown while it loads and
                // on error.
                val loader = Coil.imageLoader(holder.poster.context)
                val request = ImageRequest.Builder(holder.poster.context)
                    .data(r.image)
                    .target(holder.poster)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .build()
                loader.enqueue(request)
            }
            // The listener is set again on every bind, so a recycled view runs the action of the
            // row it now shows.
            holder.itemView.setOnClickListener { r.onClick() }
        }
    }
}
