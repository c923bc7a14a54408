/*
 * Shows a grid of poster cards whose items come from a raw list merged with a set of favorite ids.
 * Callers set data through submit or setFavorites. Both store state in raw and favIds and then
 * call push, which stamps each item's fav flag and hands the result to ListAdapter for diffing.
 * onCreateViewHolder chooses the layout and poster size from the home style preference and the
 * optional fixed width. onBindViewHolder fills in each card and wires the callbacks.
 */
package com.velvolin.iptv.ui.grid

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.dispose
import coil.request.ImageRequest
import coil.size.Scale
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.ui.ReferenceUi

/**
 * Poster grid. Click, long-press and focus callbacks receive the item together
 * with its current adapter position.
 */
class PosterAdapter(
    // Fixed poster width (dp); null = grid default.
    private val railWidthDp: Int? = null,
    private val onLongClick: ((PosterItem, Int) -> Unit)? = null,
    // Null → no focus callback.
    private val onFocus: ((PosterItem, Int) -> Unit)? = null,
    private val onClick: (PosterItem, Int) -> Unit
) : ListAdapter<PosterItem, PosterAdapter.VH>(DIFF) {

    /**
     * Kept unflagged so that a later favorites change can be reapplied without the caller
     * resubmitting the list.
     */
    private var raw: List<PosterItem> = emptyList()
    private var favIds: Set<String> = emptySet()

    /**
     * Leaves the current favIds in place, so existing favorites still apply to the new list.
     */
    fun submit(list: List<PosterItem>) { raw = list; push() }

    /** Set the dataset AND the favorites together, then push once. */
    fun submit(list: List<PosterItem>, favs: Set<String>) { raw = list; favIds = favs; push() }

    /**
     * Re-derives the display from the last raw list. Before any submit, raw is empty and an empty
     * list is pushed.
     */
    fun setFavorites(ids: Set<String>) { favIds = ids; push() }

    private fun push() {
        // When the list size changes dramatically, clear first instead of letting
        // DiffUtil compare the whole old list against the new one.
        val oldSize = currentList.size
        // For example, going from 12000 items to 4000 clears first because 4000 < 6000. Going from
        // 3000 to 8000 also clears because 8000 > 5000 and 3000 < 4000.
        if ((oldSize > 5000 && raw.size < oldSize / 2) ||
            (raw.size > 5000 && oldSize < raw.size / 2)) submitList(null)
        // Copy only the items whose favorite flag changed.
        submitList(raw.map {
            // Items whose flag already matches keep the same instance, so only the changed ones
            // compare unequal in DIFF.
            val fav = it.id in favIds
            if (it.fav != fav) it.copy(fav = fav) else it
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        // Home style 6 uses the reference poster layout.
        val referenceStyle = Prefs.homeStyle(parent.context) == 6
        val v = inflater.inflate(
            if (referenceStyle) R.layout.item_reference_poster else R.layout.item_poster,
            parent, false
        )

        if (railWidthDp != null) {
            // A width of 120dp at density 2.0 becomes 240px, and toInt truncates any fraction.
            val fixPx = (railWidthDp * parent.resources.displayMetrics.density).toInt()
            val lp = v.layoutParams
            lp.width = fixPx
            v.layoutParams = lp
        }

        // Style 6: outline drawable as the card foreground, poster height =
        // (span width minus an 8dp gap) × 1.65.
        if (Prefs.homeStyle(parent.context) == 6) {
            v.setTag(R.id.reference_shell, true)
            v.foreground = parent.context.getDrawable(R.drawable.reference_poster_outline)
            // No system focus highlight on these cards.
            if (Build.VERSION.SDK_INT >= 26) v.defaultFocusHighlightEnabled = false
            val rv = parent as? RecyclerView
            // Falls back to 7 spans when the parent is not a RecyclerView with a
            // GridLayoutManager.
            val spans = (rv?.layoutManager as? GridLayoutManager)?.spanCount ?: 7
            // Parent width is 0 before layout, so screen width is used instead. At 1920px with 7
            // spans each span is 274px; at density 2 that leaves 258px, giving a height of 425px.
            val spanW = (parent.width.takeIf { it > 0 } ?: parent.resources.displayMetrics.widthPixels) / spans
            val w = spanW - (8f * parent.resources.displayMetrics.density).toInt()
            val group = v as ViewGroup
            // The height is set on the first child of the inflated root, which is treated as the
            // poster container.
            val poster = group.getChildAt(0)
            val lp = poster.layoutParams
            lp.height = (w * 1.65f).toInt()
            poster.layoutParams = lp
        }
        // Style 6 is not in this list, so at most one of the two sizing blocks runs.
        val plainReferenceStyle = listOf(8, 9, 11).contains(Prefs.homeStyle(parent.context))
        if (plainReferenceStyle) {
            val scheme = Prefs.homeStyle(parent.context)
            // Styles 8/9/11: ReferenceUi state background, poster height =
            // (span width minus a 20dp gap) × 1.5.
            ReferenceUi.own(v)
            v.background = ReferenceUi.states(v, scheme)
            val rv = parent as? RecyclerView
            // The fallback here is 5 spans. At 1920px that gives 384px per span; at density 2 that
            // is 344px wide and 516px tall.
            val spans = (rv?.layoutManager as? GridLayoutManager)?.spanCount ?: 5
            val spanW = (parent.width.takeIf { it > 0 } ?: parent.resources.displayMetrics.widthPixels) / spans
            val w = spanW - (20f * parent.resources.displayMetrics.density).toInt()
            val group = v as ViewGroup
            val poster = group.getChildAt(0)
            val lp = poster.layoutParams
            lp.height = (w * 1.5f).toInt()
            poster.layoutParams = lp
        }
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.title.text = item.title
        holder.favBadge.visibility = if (item.fav) View.VISIBLE else View.GONE

        // Any value outside 0..100, such as -1, hides the bar.
        if (item.progress in 0..100) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.progress = item.progress
        } else {
            holder.progress.visibility = View.GONE
        }

        val data = item.image
        // A null or blank image skips Coil and shows the placeholder drawable directly, after
        // cancelling a request that an earlier bind of this holder may still have running.
        if (!data.isNullOrBlank()) {
            val poster = holder.poster
            val loader: ImageLoader = Coil.imageLoader(poster.context)
            val request = ImageRequest.Builder(poster.context)
                .data(data)
                .target(poster)
                .placeholder(R.drawable.ic_movies)
                .error(R.drawable.ic_movies)
                .scale(Scale.FILL)
                .build()
            loader.enqueue(request)
        } else {
            holder.poster.dispose()
            holder.poster.setImageResource(R.drawable.ic_movies)
        }

        // Listeners are replaced on every bind so they capture this item. The position is read
        // when the event fires, and focus is ignored when the holder has no adapter position.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && holder.bindingAdapterPosition != RecyclerView.NO_POSITION)
                onFocus?.invoke(item, holder.bindingAdapterPosition)
        }
        holder.itemView.setOnClickListener { onClick(item, holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener {
            onLongClick?.invoke(item, holder.bindingAdapterPosition)
            // Returns true only when a long-click callback exists, so otherwise the event is not
            // consumed.
            onLongClick != null
        }
    }

    /**
     * Looks up the four child views once per holder. Both poster layouts must contain these ids.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.poster)
        val title: TextView = v.findViewById(R.id.title)
        val progress: ProgressBar = v.findViewById(R.id.progress)
        val favBadge: ImageView = v.findViewById(R.id.fav_badge)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<PosterItem>() {
            // Identity is by id and contents by full equality, so a fav flag change rebinds the
            // card in place.
            override fun areItemsTheSame(a: PosterItem, b: PosterItem) = a.id == b.id
            override fun areContentsTheSame(a: PosterItem, b: PosterItem) = a == b
        }
    }
}
