/*
 * The search box of the movie and series list screens: debounced, cancelling the running load,
 * filtering the section's items by name.
 */
package com.velvolin.iptv.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SectionSearch {

    /** How long typing must pause before a query runs. */
    const val DEBOUNCE_MS = 300L

    /** A search box attached by [attach]. */
    interface Handle {
        /** Empties the search box without a search or a [attach] clear call. */
        fun clear()
    }

    /**
     * Attaches search to [input]: as the user types, the items from [loadAll] (run in [scope])
     * whose [name] contains the query (case ignored) are passed to [show]; an emptied box calls
     * [clear], and every query calls [cancel] first so the screen drops the load it had
     * running. For example, typing "he" then "hea" within the debounce runs one search, for
     * "hea"; a result of a query that has since changed is dropped, never shown.
     */
    fun <T> attach(
        input: EditText,
        scope: CoroutineScope,
        loadAll: suspend () -> List<T>,
        show: (List<T>) -> Unit,
        clear: () -> Unit,
        cancel: () -> Unit,
        name: (T) -> String,
    ): Handle {
        var job: Job? = null
        var silent = false
        var generation = 0
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (silent) return
                val query = s?.toString()?.trim().orEmpty()
                val gen = ++generation
                // A query still running is replaced.
                job?.cancel(); job = null
                if (query.isEmpty()) { clear(); return }
                // The screen drops the load it had running, so it cannot land over the results.
                cancel()
                job = scope.launch {
                    delay(DEBOUNCE_MS)
                    val found = withContext(Dispatchers.IO) {
                        runCatching { loadAll() }.getOrDefault(emptyList())
                            .filter { name(it).contains(query, ignoreCase = true) }
                    }
                    if (gen == generation) show(found)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        return object : Handle {
            override fun clear() {
                generation++
                job?.cancel(); job = null
                if (input.text.isNullOrEmpty()) return
                silent = true
                input.text?.clear()
                silent = false
            }
        }
    }
}
