/*
 * Shows the movie section as a category column beside a poster grid, unless full-feature brands
 * are sent to the cinema screen at startup. onCreate wires the adapters, search, sort button and
 * optional reference layouts, then loadCategories fetches categories, puts four special entries
 * first and loads the starting one. loadMovies is the single path that fills the grid. Continue
 * watching and favorites are built at once from the library, while recently added and real
 * categories read streams on the IO dispatcher. The shared fields posterMode, movies and loadToken
 * tie each result to the request that started it, so late results are dropped and clicks can index
 * by grid position.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandMedia
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.CategoryNames
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.databinding.ActivityCatalogBinding
import com.velvolin.iptv.ui.grid.PosterAdapter
import com.velvolin.iptv.ui.grid.PosterItem
import com.velvolin.iptv.ui.live.CategoryAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Movies: a category column and a poster grid.
 */
class VodActivity : AppCompatActivity() {

    private lateinit var b: ActivityCatalogBinding
    /**
     * Set by SectionSearch.attach in onCreate; cleared whenever a category is picked so the
     * category load is not replaced by search results.
     */
    private var searchHandle: SectionSearch.Handle? = null
    /**
     * Movies now in the grid, in the same order as the poster items, so a click position maps
     * straight to a movie; empty in the continue-watching view.
     */
    private var movies: List<Catalog.Movie> = emptyList()
    /**
     * Which view fills the grid: a category id, a special id, or the empty string while search
     * results are shown. onResume and the async loads branch on it.
     */
    private var posterMode = ALL_ID
    /**
     * Continue-watching entries behind the grid when posterMode is CONT_ID; clicks read from it
     * instead of movies.
     */
    private var contList: List<Library.Resume> = emptyList()
    /**
     * Incremented by every load and by search; an async load keeps its own value and discards its
     * result if the counter has moved on.
     */
    private var loadToken = 0
    /**
     * Lets onResume skip the first resume after onCreate, when loadCategories is already filling
     * the grid.
     */
    private var resumedOnce = false

    /**
     * The first lambda handles long press and shows no lock menu for special entries, whose ids
     * start with two underscores. The second handles click and runs only once the parental gate
     * allows the category.
     */
    private val categoryAdapter: CategoryAdapter = CategoryAdapter(R.layout.item_category_count, { cat, _ ->
        if (!cat.id.startsWith("__")) {
            ParentalGate.categoryLockMenu(this, "vod", cat.name, cat.id)
        }
    }) { cat, pos ->
        ParentalGate.openCategory(this, "vod", cat.id) {
            searchHandle?.clear()
            categoryAdapter.select(pos)
            loadMovies(cat.id)
        }
    }

    /**
     * Long press offers favorite and lock toggles, focus feeds the reference layout when present,
     * and click either plays or opens details depending on posterMode.
     */
    private val posterAdapter: PosterAdapter = PosterAdapter(
        onLongClick = { item, _ ->
            ParentalGate.longPressMenu(this, item.title,
                Library.isFavorite(this, "movie", item.id),
                Prefs.isItemLocked(this, "movie:${item.id}"),
                {
                    // Toggle favorite
                    val added = Library.toggleFavorite(this,
                        Library.FavItem("movie", item.id, item.title, item.image)
                    )
                    Toast.makeText(
                        this,
                        getString(if (added) R.string.added_fav else R.string.removed_fav),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Refresh if in favorites view
                    if (posterMode == FAV_ID) {
                        loadMovies(FAV_ID)
                    } else {
                        // Other views keep their items and only repaint the favorite markers from
                        // a freshly read set.
                        posterAdapter.setFavorites(favSet())
                    }
                },
                {
                    // Toggle movie-specific lock
                    val locked = Prefs.toggleItemLock(this, "movie:${item.id}")
                    // The lock key uses the movie: prefix plus the poster id, which is the stream
                    // id, the same key the click path passes to ParentalGate.openItem.
                    Toast.makeText(
                        this,
                        getString(if (locked) R.string.locked else R.string.unlocked),
                        Toast.LENGTH_SHORT
                    ).show()
                })
        },
        onFocus = { item, pos ->
            referenceCatalog?.focus(item, pos)
        },
        onClick = { _, pos ->
            // Only show movie info card if NOT in continue watching view
            if (posterMode == CONT_ID) {
                // Continue-watching entries play straight from their saved url, behind the movie's
                // item lock; pos indexes contList because the grid was built from it in the same order.
                contList.getOrNull(pos)?.let {
                    ParentalGate.openItem(this, "movie:${it.id}") {
                        PlayerActivity.start(
                            this, it.url, it.title,
                            type = "movie", parentId = it.id, image = it.image,
                        )
                    }
                }
            } else {
                // getOrNull gives nothing for a position past the end of movies.
                movies.getOrNull(pos)?.let { m ->
                    ParentalGate.openItem(this, "movie:${m.streamId}") { showMovieInfo(m) }
                }
            }
        })

    /**
     * Created only for home style 6; when set it gets key events first and receives grid focus
     * changes.
     */
    private var referenceCatalog: ReferenceCatalog? = null

    /**
     * Created only for home styles 8, 9 and 11, and told the selected category name on every load.
     */
    private var plainReference: ReferencePlainCatalog? = null

    private fun showMovieInfo(m: Catalog.Movie) {
        // If Catalog gives no url for the movie, nothing opens.
        val url = Catalog.movieUrl(this, m) ?: return
        MovieDetailActivity.start(this, url, m.streamId, m.name, m.icon)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-feature brands go to the cinema screen unless the home style keeps this one
        // or plain browsing was asked for.
        if (BrandMedia.fullFeatures(this) &&
            Prefs.homeStyle(this) !in listOf(6, 9) &&
            !intent.getBooleanExtra("cinema_browse", false)
        ) {
            startActivity(android.content.Intent(this, CinemaActivity::class.java)
                .putExtra("series", false))
            // Finishing before inflation leaves b uninitialized, which onResume checks for.
            finish()
            return
        }
        b = ActivityCatalogBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.screenTitle.text = getString(R.string.movies)
        b.btnBack.setOnClickListener { finish() }
        // For full-feature brands the title becomes a button that opens the category picker.
        if (BrandMedia.fullFeatures(this)) {
            b.screenTitle.text = "Categories ▾"
            b.screenTitle.isFocusable = true
            b.screenTitle.setOnClickListener {
                CategoryPicker.show(this, series = false,
                    selected = categoryAdapter.selectedItemId()) { pick ->
                    searchHandle?.clear()
                    // The column is scrolled only when the picked id was found, i.e. the position
                    // is not below zero.
                    val pos = categoryAdapter.selectId(pick.id)
                    if (pos >= 0) b.rvCategories.scrollToPosition(pos)
                    loadMovies(pick.id)
                    b.rvPosters.scrollToPosition(0)
                }
            }
        }

        b.rvCategories.layoutManager = LinearLayoutManager(this)
        b.rvCategories.setHasFixedSize(true)
        b.rvCategories.adapter = categoryAdapter
        // The column count comes from prefs, with the resource integer as default; applyLayoutSpan
        // reads it again on resume.
        b.rvPosters.layoutManager =
            GridLayoutManager(this, Prefs.posterColumns(this, resources.getInteger(R.integer.poster_columns)))
        b.rvPosters.setHasFixedSize(true)
        b.rvPosters.adapter = posterAdapter
        // Search filters the whole Movies playlist, minus hidden and parental-locked categories.
        searchHandle = SectionSearch.attach(
            b.etSearch, lifecycleScope,
            {
                // Search source: every movie, with a null category, minus hidden and
                // parental-locked categories; a failing read yields no results instead of an
                // error.
                val hidden = Prefs.hidden(this, "vod") + Prefs.parentalCats(this, "vod")
                runCatching { Catalog.vodStreams(this, null) }
                    .getOrDefault(emptyList())
                    .filter { it.categoryId !in hidden }
            },
            { found ->
                loadToken++
                b.status.visibility = View.GONE
                // The empty mode marks search results, so resume refreshes leave them alone; the
                // loadToken bump above makes any pending category load discard its result.
                posterMode = ""
                movies = found
                posterAdapter.submit(found.map { PosterItem(it.streamId, it.name, it.icon) })
            },
            { categoryAdapter.selectedItemId()?.let { loadMovies(it) } },
            {
                // Invalidate any category load still in flight and hide its status.
                loadToken++
                b.status.visibility = View.GONE
            },
        ) { it.name }
        updateSortLabel()
        b.btnSort.setOnClickListener {
            // The sort order cycles default, latest, az and back to default; any other stored
            // value restarts at default.
            val next = when (Prefs.catalogSort(this)) {
                "default" -> "latest"
                "latest" -> "az"
                else -> "default"
            }
            Prefs.setCatalogSort(this, next)
            updateSortLabel()
            // Reload the selected category so the new setting shows; loadMovies itself sorts only
            // the recently added view.
            categoryAdapter.selectedItemId()?.let { loadMovies(it) }
        }
        if (Prefs.homeStyle(this) == 6) {
            referenceCatalog = ReferenceCatalog(this, b, posterAdapter, wide = false)
        }
        if (Prefs.homeStyle(this) in listOf(8, 9, 11)) {
            plainReference = ReferencePlainCatalog(this, b, Prefs.homeStyle(this))
        }
        loadCategories()
    }

    private fun updateSortLabel() {
        b.btnSort.text = when (Prefs.catalogSort(this)) {
            "latest" -> getString(R.string.sort_latest)
            "az" -> getString(R.string.sort_az)
            else -> getString(R.string.sort_default)
        }
    }

    private fun loadCategories() {
        // The status line is visible only while the vod section is not yet ready; showLoading sets
        // its text either way.
        b.status.visibility = if (Catalog.sectionReady("vod")) View.GONE else View.VISIBLE
        b.status.showLoading(getString(R.string.loading))
        lifecycleScope.launch {
            // A failing category read is treated like an empty playlist.
            val cats = runCatching { Catalog.vodCategories(this@VodActivity) }.getOrDefault(emptyList())
            if (cats.isEmpty()) {
                b.status.text = getString(R.string.no_movies_playlist)
                return@launch
            }
            b.status.visibility = View.GONE
            // The four special entries always come first, so index 0 is ALL_ID and real categories
            // start at position 4.
            val special = listOf(
                Catalog.Category(ALL_ID, "All movies"),
                Catalog.Category(CONT_ID, getString(R.string.continue_watching)),
                Catalog.Category(RECENT_ID, getString(R.string.recently_added)),
                Catalog.Category(FAV_ID, getString(R.string.favorites)),
            )
            categoryAdapter.submit(special + CategoryNames.localize(this@VodActivity, cats))
            categoryAdapter.select(0)
            // The caller may ask for a specific category to open with, or for the search.
            val startCat = intent.getStringExtra("reference_category")
                ?: intent.getStringExtra("cinema_category")
            // The lookup uses special + cats, the same order as the adapter, so a start id
            // matching the second real category gives index 5.
            val startIdx = (special + cats).indexOfFirst { it.id == startCat }
            if (startIdx >= 0) categoryAdapter.select(startIdx)
            // A search the user already typed wins over the default load.
            if (b.etSearch.text.isNullOrBlank()) {
                // A start id starting with two underscores is loaded as given, a real id only when
                // it was found, and anything else, including no extra, gives all movies.
                loadMovies(when {
                    startCat?.startsWith("__") == true -> startCat
                    startIdx >= 0 -> startCat!!
                    else -> ALL_ID
                })
            }
            // With cinema_search set, the search box is shown and focused and the soft keyboard is
            // requested.
            if (intent.getBooleanExtra("cinema_search", false)) {
                b.etSearch.visibility = View.VISIBLE
                b.etSearch.requestFocus()
                val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.showSoftInput(b.etSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            }
            // Runs as a child coroutine of this launch, after the first grid load has been
            // started.
            launch { Catalog.loadCategoryDetails(this@VodActivity) }
        }
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        val reference = referenceCatalog
        // The reference layout gets the first chance at every key event.
        if (reference != null && reference.dispatch(event)) return true
        // Only key-down events: D-pad moves within the category column and the poster grid.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            val focused = currentFocus
            if (focused != null) {
                // Category column: handle LEFT/RIGHT/UP/DOWN
                if (b.rvCategories.findContainingViewHolder(focused) != null) {
                    // Returning true stops the event here; when a handler returns false, the event
                    // falls through to the default dispatch.
                    if (handleColumnKey(b.rvCategories, focused, event.keyCode)) {
                        return true // Event fully consumed, don't let it propagate further
                    }
                }
                // Poster grid: handle LEFT/RIGHT/UP/DOWN
                if (b.rvPosters.findContainingViewHolder(focused) != null) {
                    if (handleGridKey(b.rvPosters, focused, event.keyCode)) {
                        return true // Event fully consumed, don't let it propagate further
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun applyLayoutSpan() {
        val wanted = Prefs.posterColumns(this, resources.getInteger(R.integer.poster_columns))
        val cur = b.rvPosters.layoutManager as? GridLayoutManager
        // The span count changes only on an existing grid manager whose count differs, so an
        // unchanged setting causes no relayout.
        if (cur != null && cur.spanCount != wanted) { cur.spanCount = wanted; b.rvPosters.requestLayout() }
    }

    override fun onResume() {
        super.onResume()
        // Card size changes take effect without restarting.
        if (!::b.isInitialized) return // onCreate may have finished early without inflating the view
        applyLayoutSpan()
        // The first resume follows onCreate, whose category load already fills the grid; only
        // later resumes refresh.
        if (!resumedOnce) { resumedOnce = true; return }
        if (!::b.isInitialized) return
        // Watch progress may have changed (player was just open) — refresh bars.
        when (posterMode) {
            // These views are rebuilt from library data that the player may have changed.
            CONT_ID, FAV_ID, RECENT_ID -> loadMovies(posterMode)
            "" -> {} // a search result — leave it as is
            else -> if (movies.isNotEmpty()) {
                // Category views keep the same movies and only read progress again; -1 is passed
                // when the map has no entry for a movie.
                val prog = Library.movieProgressMap(this)
                posterAdapter.submit(movies.map { m ->
                    PosterItem(m.streamId, m.name, m.icon, prog[m.streamId] ?: -1)
                })
                posterAdapter.setFavorites(favSet())
            }
        }
    }

    // ── Movies on this page: drop hidden categories (everywhere) and
    //    parental-locked ones (when browsing the whole playlist) ──
    private fun visibleMovies(items: List<Catalog.Movie>, global: Boolean): List<Catalog.Movie> {
        // global is true for all movies and recently added, so locked categories are dropped only
        // there. For example, a hidden category is always dropped, while a locked one stays while
        // browsing that category itself.
        val hidden = Prefs.hidden(this, "vod")
        val locked = Prefs.parentalCats(this, "vod")
        return items.filter {
            it.categoryId !in hidden && (!global || it.categoryId !in locked)
        }
    }

    private fun loadMovies(categoryId: String) {
        // Both reference layouts get the selected category name, or an empty string when none is
        // selected.
        plainReference?.let { it.category(categoryAdapter.selectedItemName().orEmpty()) }
        referenceCatalog?.let { it.category(categoryAdapter.selectedItemName().orEmpty()) }
        referenceCatalog?.closeDrawer()
        posterMode = categoryId
        // Claim a new token; the async branches below compare against it before touching the grid.
        val token = ++loadToken
        b.status.visibility = View.GONE
        // Read once on the main thread and captured by the IO blocks below.
        val prog = Library.movieProgressMap(this)

        // Continue Watching view — show only movie progress
        if (categoryId == CONT_ID) {
            // Only movie entries; each percent becomes the card's progress.
            contList = Library.recents(this).filter { it.type == "movie" }
            movies = emptyList()
            posterAdapter.submit(contList.map { r -> PosterItem(r.id, r.title, r.image, r.percent) })
            if (contList.isEmpty()) showEmpty(getString(R.string.nothing_watched))
            return
        }

        // Favorites view — show only favorited movies
        if (categoryId == FAV_ID) {
            val favs = Library.favorites(this).filter { it.type == "movie" }
            // Favorites become Movie objects holding only id, title and image, with the last two
            // fields null; clicks open details from these alone.
            movies = favs.map { f -> Catalog.Movie(f.id, f.title, f.image, null, null) }
            posterAdapter.submit(movies.map { m -> PosterItem(m.streamId, m.name, m.icon, prog[m.streamId] ?: -1) })
            if (favs.isEmpty()) {
                showEmpty(getString(R.string.no_fav_movies))
            }
            return
        }

        if (categoryId == RECENT_ID) {
            b.status.visibility = if (Catalog.sectionReady("vod")) View.GONE else View.VISIBLE
            b.status.showLoading(getString(R.string.loading))
            lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) {
                    val all = runCatching {
                        // Reads the whole playlist, passing ALL_ID as the category, then drops
                        // hidden and locked categories before keeping the entries with the highest
                        // added values.
                        Catalog.vodStreams(this@VodActivity, ALL_ID)
                    }.getOrDefault(emptyList())
                    // Always the 30 most recent.
                    val list = visibleMovies(all, true)
                        .sortedByDescending { it.added }
                        .take(30)
                    val fav = favSet()
                    val items = list.map { m ->
                        PosterItem(m.streamId, m.name, m.icon, prog[m.streamId] ?: -1, fav.contains(m.streamId))
                    }
                    Triple(list, items, fav)
                }
                // Drop the result if another load or a search started meanwhile, or the view is no
                // longer recently added.
                if (token != loadToken || posterMode != RECENT_ID) return@launch
                b.status.visibility = View.GONE
                movies = r.first
                posterAdapter.submit(r.second)
            }
            return
        }

        b.status.visibility = if (Catalog.sectionReady("vod")) View.GONE else View.VISIBLE
        b.status.showLoading(getString(R.string.loading))
        lifecycleScope.launch {
            // ALL_ID maps to a null category, which reads every stream and also turns on the
            // locked-category filter.
            val cat = if (categoryId == ALL_ID) null else categoryId
            // Read and filter off the main thread
            val r = withContext(Dispatchers.IO) {
                val streams = runCatching {
                    Catalog.vodStreams(this@VodActivity, cat)
                }.getOrDefault(emptyList())
                val list = visibleMovies(streams, cat == null)
                val fav = favSet()
                val items = list.map { m ->
                    PosterItem(m.streamId, m.name, m.icon, prog[m.streamId] ?: -1, fav.contains(m.streamId))
                }
                Triple(list, items, fav)
            }
            // User may have switched category while we were reading
            if (token != loadToken || posterMode != categoryId) return@launch
            b.status.visibility = View.GONE
            // movies and the adapter are set together so click positions keep matching the cards.
            movies = r.first
            posterAdapter.submit(r.second)
        }
    }

    /**
     * Ids of favorited movies, read again from the library on every call.
     */
    private fun favSet(): Set<String> =
        Library.favorites(this).filter { it.type == "movie" }.map { it.id }.toSet()

    /**
     * Reuses the status line for empty-view messages; the next loadMovies call hides it again.
     */
    private fun showEmpty(msg: String) {
        b.status.text = msg
        b.status.visibility = View.VISIBLE
    }

    private companion object {
        /**
         * Special ids start with two underscores, which the category long press uses to skip the
         * lock menu and loadCategories uses to load a start id as given.
         */
        const val ALL_ID = "__all__"
        const val CONT_ID = "__cont__"
        const val RECENT_ID = "__recent__"
        const val FAV_ID = "__fav__"
    }
}
