/*
 * Shows the series catalog as a category column beside a poster grid, and also handles search,
 * sorting, favorites, continue-watching and parental locks. Picking a category goes through
 * ParentalGate and then calls loadShows, which either builds the grid at once from library data or
 * fetches the catalog on the IO dispatcher and applies the result on the main thread. Every load
 * and search result bumps loadToken, so a late coroutine whose token no longer matches drops its
 * result. posterMode remembers what the grid shows: a category id, a pseudo id, or an empty string
 * for search results. onResume uses it to decide what to refresh.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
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

class SeriesActivity : AppCompatActivity() {
    private companion object {
        /**
         * Pseudo ids start with "__". The long-press lock menu and the deep-link check rely on
         * that prefix to tell them apart from real catalog categories.
         */
        const val CONT_ID = "__cont__"
        const val FAV_ID = "__fav__"
        const val RECENT_ID = "__recent__"
        const val ALL_ID = "__all__"
    }

    /**
     * Set once the search box is attached in onCreate. Category changes call clear() on it so an
     * old query does not stay over a newly chosen grid.
     */
    private var searchHandle: SectionSearch.Handle? = null
    private var referenceCatalog: ReferenceCatalog? = null
    private var plainReference: ReferencePlainCatalog? = null
    private var resumedOnce = false // skip the onResume immediately after onCreate
    private lateinit var b: ActivityCatalogBinding
    private var shows: List<Catalog.Show> = emptyList()
    /**
     * Holds a category id, one of the pseudo ids, or "" while search results are shown. The poster
     * click handler and onResume branch on this value.
     */
    private var posterMode = ALL_ID
    /**
     * Backs the continue-watching grid. Clicks index into it by position because shows is emptied
     * in that mode.
     */
    private var contList: List<Library.Resume> = emptyList()
    /**
     * Incremented by every load, search result and search cancel. An async load captures its value
     * and applies its result only if no newer request has bumped it since.
     */
    private var loadToken = 0

    private val categoryAdapter: CategoryAdapter = CategoryAdapter(
        R.layout.item_category_count,
        onLongClick = { cat, _ ->
            if (!cat.id.startsWith("__")) {
                // Only real categories get the lock menu. Pseudo entries such as favorites are
                // skipped by the "__" prefix test above.
                ParentalGate.categoryLockMenu(this, "series", cat.name, cat.id)
            }
        },
        onClick = { cat, position ->
            ParentalGate.openCategory(this, "series", cat.id) {
                searchHandle?.clear()
                categoryAdapter.select(position)
                // Runs only after ParentalGate lets the category open, so locked categories never
                // reach loadShows without passing the gate.
                loadShows(cat.id)
            }
        },
    )

    private val posterAdapter: PosterAdapter = PosterAdapter(
        onClick = { item, position ->
            if (posterMode == CONT_ID) {
                // In continue-watching mode the grid position maps to contList. The series id and
                // name fall back to the entry's own id and title when absent, and the series' item
                // lock applies as for other clicks. auto_resume is passed only from this branch.
                val resume = contList.getOrNull(position) ?: return@PosterAdapter
                ParentalGate.openItem(this, "series:${resume.seriesId ?: resume.id}") {
                    startActivity(
                        Intent(this, SeriesDetailActivity::class.java)
                            .putExtra("series_id", resume.seriesId ?: resume.id)
                            .putExtra("series_name", resume.seriesName ?: resume.title)
                            .putExtra("series_cover", resume.image)
                            .putExtra("auto_resume", true)
                    )
                }
            } else {
                val show = shows.getOrNull(position) ?: return@PosterAdapter
                // The item lock key has the form "series:<seriesId>", the same key the long-press
                // menu toggles with Prefs.toggleItemLock.
                ParentalGate.openItem(this, "series:${show.seriesId}") { openShow(show) }
            }
        },
        onLongClick = { item, position ->
            ParentalGate.longPressMenu(
                this, item.title,
                Library.isFavorite(this, "series", item.id),
                Prefs.isItemLocked(this, "series:${item.id}"),
                {
                    // toggleFavorite returns true when the item was added, which picks the toast
                    // text.
                    val added = Library.toggleFavorite(this, Library.FavItem("series", item.id, item.title, item.image))
                    Toast.makeText(this, getString(if (added) R.string.added_fav else R.string.removed_fav), Toast.LENGTH_SHORT).show()
                    // In the favorites view the whole list is rebuilt so a removed show
                    // disappears. Elsewhere only the heart markers are refreshed.
                    if (posterMode == FAV_ID) loadShows(FAV_ID)
                    else posterAdapter.setFavorites(favSet())
                },
                {
                    val nowLocked = Prefs.toggleItemLock(this, "series:${item.id}")
                    Toast.makeText(this, getString(if (nowLocked) R.string.locked else R.string.unlocked),
                        Toast.LENGTH_SHORT).show()
                },
            )
        },
        onFocus = { item, position -> referenceCatalog?.focus(item, position) },
    )

    private fun openShow(s: Catalog.Show) {
        startActivity(
            Intent(this, SeriesDetailActivity::class.java)
                .putExtra("series_id", s.seriesId)
                .putExtra("series_name", s.name)
                .putExtra("series_cover", s.cover),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full-feature brands browse series in the cinema screen unless the
        // caller asks to stay here with cinema_browse.
        if (BrandMedia.fullFeatures(this) && Prefs.homeStyle(this) !in listOf(6, 9) &&
            !intent.getBooleanExtra("cinema_browse", false)) {
            startActivity(Intent(this, CinemaActivity::class.java).putExtra("series", true))
            finish(); return
        }

        b = ActivityCatalogBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.screenTitle.text = getString(R.string.series)
        b.btnBack.setOnClickListener { finish() }

        if (BrandMedia.fullFeatures(this)) {
            b.screenTitle.text = "Categories ▾"
            b.screenTitle.isFocusable = true
            b.screenTitle.setOnClickListener {
                // The picker lists the "__all__" entry too. selectId returns a negative position when
                // the picked id is not in the column, and then no scroll is done.
                CategoryPicker.show(this, series = true, selected = categoryAdapter.selectedItemId()) { picked ->
                    searchHandle?.clear()
                    val position = categoryAdapter.selectId(picked.id)
                    if (position >= 0) b.rvCategories.scrollToPosition(position)
                    loadShows(picked.id)
                    b.rvPosters.scrollToPosition(0)
                }
            }
        }

        b.rvCategories.layoutManager = LinearLayoutManager(this)
        b.rvCategories.setHasFixedSize(true)
        b.rvCategories.adapter = categoryAdapter

        // The column count comes from preferences, with the resource integer as the default.
        // applyLayoutSpan re-reads it on every resume.
        b.rvPosters.layoutManager = GridLayoutManager(
            this, Prefs.posterColumns(this, resources.getInteger(R.integer.poster_columns))
        )
        b.rvPosters.setHasFixedSize(true)
        b.rvPosters.adapter = posterAdapter

        searchHandle = SectionSearch.attach(
            b.etSearch,
            lifecycleScope,
            loadAll = {
                val hidden = Prefs.hidden(this, "series") + Prefs.parentalCats(this, "series")
                runCatching { Catalog.series(this, null) }.getOrDefault(emptyList()).filter { it.categoryId !in hidden }
            },
            show = { results ->
                loadToken++
                b.status.visibility = View.GONE
                posterMode = ""
                shows = results
                posterAdapter.submit(results.map { PosterItem(it.seriesId, it.name, it.cover) })
            },
            clear = {
                val sel = categoryAdapter.selectedItemId()
                if (sel != null) loadShows(sel)
            },
            cancel = { loadToken++; b.status.visibility = View.GONE },
            name = { it.name },
        )

        updateSortLabel()
        b.btnSort.setOnClickListener {
            Prefs.setCatalogSort(this,
                when (Prefs.catalogSort(this)) { "default" -> "latest"; "latest" -> "az"; else -> "default" })
            updateSortLabel()
            // Reloads the current category so the new sort order takes effect.
            categoryAdapter.selectedItemId()?.let { loadShows(it) }
        }
        if (Prefs.homeStyle(this) == 6) {
            referenceCatalog = ReferenceCatalog(this, b, posterAdapter, isSeries = true)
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
        // The loading status stays hidden when the series section is already cached, which avoids
        // a flash of the spinner.
        b.status.visibility = if (Catalog.sectionReady("series")) View.GONE else View.VISIBLE
        b.status.showLoading(getString(R.string.loading))
        lifecycleScope.launch {
            val cats = runCatching { Catalog.seriesCategories(this@SeriesActivity) }.getOrDefault(emptyList())
            // An empty or failed category fetch leaves the status text as the only content and
            // loads no grid.
            if (cats.isEmpty()) {
                b.status.text = getString(R.string.no_series_playlist)
                return@launch
            }
            b.status.visibility = View.GONE
            val pseudo = listOf(
                Catalog.Category(ALL_ID, "All series"),
                Catalog.Category(CONT_ID, getString(R.string.continue_watching)),
                Catalog.Category(RECENT_ID, getString(R.string.recently_added)),
                Catalog.Category(FAV_ID, getString(R.string.favorites)),
            )
            // The four pseudo entries always take positions 0–3, so the first real category sits
            // at index 4.
            categoryAdapter.submit(pseudo + CategoryNames.localize(this@SeriesActivity, cats))
            categoryAdapter.select(0)

            // Landing deep-link: pre-select the category from Cinema mode.
            val want = intent.getStringExtra("reference_category")
                ?: intent.getStringExtra("cinema_category")
            // Searched in the unlocalized list. Localizing changes only names, so the index still
            // matches the adapter's order.
            val initial = (pseudo + cats).indexOfFirst { it.id == want }
            if (initial >= 0) categoryAdapter.select(initial)
            // A query already in the search box keeps its results instead of being replaced by a
            // category load. The order of checks is: a pseudo deep-link id loads directly, then a
            // found category id, otherwise All.
            if (b.etSearch.text.isNullOrBlank()) loadShows(
                if (want != null && want.startsWith("__")) want
                else if (initial >= 0) want!! else ALL_ID,
            )
            if (intent.getBooleanExtra("cinema_search", false)) {
                b.etSearch.visibility = View.VISIBLE
                b.etSearch.requestFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(b.etSearch, InputMethodManager.SHOW_IMPLICIT)
            }

            // A child coroutine, so fetching category details does not hold up the search focus
            // and keyboard steps above.
            launch {
                Catalog.loadCategoryDetails(this@SeriesActivity)
            }
        }
    }

    /**
     * Lets the reference layout handle keys first, then applies D-pad
     * navigation to the category column and the poster grid.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (referenceCatalog?.dispatch(event) == true) return true
        // Only key presses are steered here. Key releases and presses that the column or grid
        // helpers don't handle fall through to the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val f = currentFocus
            if (f != null) {
                if (b.rvCategories.findContainingViewHolder(f) != null &&
                    handleColumnKey(b.rvCategories, f, event.keyCode)) return true
                if (b.rvPosters.findContainingViewHolder(f) != null &&
                    handleGridKey(b.rvPosters, f, event.keyCode)) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun applyLayoutSpan() {
        val span = Prefs.posterColumns(this, resources.getInteger(R.integer.poster_columns))
        val grid = b.rvPosters.layoutManager as? GridLayoutManager
        // Example: if settings changed the column count from 5 to 6 while another screen was open,
        // the grid is relaid with 6 spans. An unchanged count triggers no layout pass.
        if (grid != null && grid.spanCount != span) {
            grid.spanCount = span
            b.rvPosters.requestLayout()
        }
    }

    override fun onResume() {
        super.onResume()
        // Returns when onCreate forwarded to Cinema and never inflated the binding.
        if (!::b.isInitialized) return
        applyLayoutSpan()
        // Skip the first onResume, which fires right after onCreate.
        if (!resumedOnce) { resumedOnce = true; return }
        if (!::b.isInitialized) return
        when (posterMode) {
            // Library-backed and recent views are rebuilt fully, because favorites or progress may
            // have changed on the detail screen. Search results ("") are kept as they are.
            CONT_ID, FAV_ID, RECENT_ID -> { loadShows(posterMode); return }
            "" -> return
        }
        if (shows.isNotEmpty()) {
            // For an ordinary category, only progress values and favorite markers are refreshed,
            // reusing the already-loaded shows.
            val pm = Library.seriesProgressMap(this)
            posterAdapter.submit(shows.map {
                PosterItem(it.seriesId, it.name, it.cover, pm[it.seriesId] ?: -1)
            })
            posterAdapter.setFavorites(favSet())
        }
    }

    /** Hidden categories are always dropped; parental ones only when [global]. */
    private fun visibleShows(items: List<Catalog.Show>, global: Boolean): List<Catalog.Show> {
        val hidden = Prefs.hidden(this, "series")
        val parental = Prefs.parentalCats(this, "series")
        // Example: hidden = {"5"}, parental = {"7"}. With global true, shows in categories 5 and 7
        // are removed. With global false only category 5 is removed, since a single chosen
        // category has already passed the parental gate.
        return items.filter { it.categoryId !in hidden && (!global || it.categoryId !in parental) }
    }

    private fun loadShows(categoryId: String) {
        // Passes the selected category's name, or an empty string, to whichever reference layouts
        // exist.
        plainReference?.category(categoryAdapter.selectedItemName().orEmpty())
        referenceCatalog?.category(categoryAdapter.selectedItemName().orEmpty())
        referenceCatalog?.closeDrawer()
        posterMode = categoryId
        val token = ++loadToken
        b.status.visibility = View.GONE
        // The progress map is read on the main thread, then captured by the IO block below.
        val pm = Library.seriesProgressMap(this)

        if (categoryId == RECENT_ID) {
            b.status.visibility = if (Catalog.sectionReady("series")) View.GONE else View.VISIBLE
            b.status.showLoading(getString(R.string.loading))
            lifecycleScope.launch {
                val (list, adapterItem, fav) = withContext(Dispatchers.IO) {
                    val allShows = runCatching { Catalog.series(this@SeriesActivity, ALL_ID) }.getOrDefault(emptyList())
                    val recent = visibleShows(allShows, global = true)
                        .sortedByDescending { it.added }
                        .take(30)
                    val favorites = favSet()
                    val adapterItems = recent.map {
                        PosterItem(it.seriesId, it.name, it.cover, pm[it.seriesId] ?: -1, it.seriesId in favorites)
                    }
                    Triple(recent, adapterItems, favorites)
                }
                // A newer load or a search changed the token while this fetch ran, so this older
                // result is dropped.
                if (token != loadToken) return@launch
                b.status.visibility = View.GONE
                shows = list; posterAdapter.submit(adapterItem); posterAdapter.setFavorites(fav)
            }
            return
        }
        if (categoryId == FAV_ID) {
            // Favorites are self-contained — render immediately, no catalog wait.
            val series = Library.favorites(this).filter { it.type == "series" }
            // Favorites are built only from the stored id, title and image, without querying the
            // catalog.
            shows = series.map { Catalog.Show(it.id, it.title, it.image, null, null) }
            posterAdapter.submit(shows.map { PosterItem(it.seriesId, it.name, it.cover, pm[it.seriesId] ?: -1) })
            if (series.isEmpty()) showEmpty(getString(R.string.no_fav_series))
            return
        }
        if (categoryId == CONT_ID) {
            // Series with watched episodes, as the library lists them.
            contList = Library.recentsBySeries(this).filter { it.type == "ep" }
            // Emptied so a poster click in this mode can only use contList.
            shows = emptyList()
            posterAdapter.submit(contList.map {
                // Uses the episode's own progress percent, not the series progress map.
                PosterItem(it.seriesId ?: it.id, it.seriesName ?: it.title, it.image, it.percent)
            })
            if (contList.isEmpty()) showEmpty(getString(R.string.nothing_watched))
            return
        }
        b.status.visibility = if (Catalog.sectionReady("series")) View.GONE else View.VISIBLE
        b.status.showLoading(getString(R.string.loading))
        lifecycleScope.launch {
            val (list, adapterItem, fav) = withContext(Dispatchers.IO) {
                // ALL_ID becomes a null category, meaning every series. Parental categories are
                // then also filtered out.
                val cat = if (categoryId == ALL_ID) null else categoryId
                val found = visibleShows(
                    runCatching { Catalog.series(this@SeriesActivity, cat) }.getOrDefault(emptyList()),
                    global = cat == null,
                )
                val favorites = favSet()
                val adapterItems = found.map {
                    PosterItem(it.seriesId, it.name, it.cover, pm[it.seriesId] ?: -1, it.seriesId in favorites)
                }
                Triple(found, adapterItems, favorites)
            }
            // Same stale-result check as the recent branch.
            if (token != loadToken) return@launch
            b.status.visibility = View.GONE
            shows = list; posterAdapter.submit(adapterItem); posterAdapter.setFavorites(fav)
        }
    }

    /**
     * Ids of favorites whose type is "series", used for the heart markers and for filtering
     * favorites.
     */
    private fun favSet() = Library.favorites(this).filter { it.type == "series" }.map { it.id }.toSet()

    private fun showEmpty(msg: String) {
        // Writing the text and making the status visible replaces any loading state with the empty
        // message.
        b.status.text = msg
        b.status.visibility = View.VISIBLE
    }
}
