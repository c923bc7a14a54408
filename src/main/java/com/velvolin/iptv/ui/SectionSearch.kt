/*
 * The search box of the movie and series list screens: debounced, cancelling the running load,
 * filtering the section's items by name. Written by issue 6.
 */
package com.velvolin.iptv.ui

import android.widget.EditText
import kotlinx.coroutines.CoroutineScope

object SectionSearch {

    /** A search box attached by [attach]. */
    interface Handle {
        /** Empties the search box. */
        fun clear()
    }

    /**
     * Attaches search to [input]: as the user types, the items from [loadAll] (run in [scope])
     * whose [name] matches are passed to [show]; an emptied box calls [clear], and a query
     * replaced before its results arrive calls [cancel].
     */
    fun <T> attach(
        input: EditText,
        scope: CoroutineScope,
        loadAll: suspend () -> List<T>,
        show: (List<T>) -> Unit,
        clear: () -> Unit,
        cancel: () -> Unit,
        name: (T) -> String,
    ): Handle = TODO("issue 6")
}
