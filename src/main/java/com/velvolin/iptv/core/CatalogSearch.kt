/*
 * The name predicate of the search screen: a name matches a query when every word of the query is
 * found somewhere in the name, ignoring case and accents.
 */
package com.velvolin.iptv.core

import java.text.Normalizer
import java.util.Locale

/** Catalogue search matching. */
object CatalogSearch {
    private val marks = Regex("\\p{M}+")
    private val space = Regex("\\s+")

    /**
     * A predicate over names for [query]: case and accents ignored, every word of the query found,
     * in any order and as part of a word. Example: "cafe TELE" matches "Télé Café HD" but not
     * "Café FM"; a blank query matches every name.
     */
    fun matcher(query: String): (String) -> Boolean {
        val words = fold(query).split(space).filter { it.isNotEmpty() }
        return { name -> fold(name).let { n -> words.all { it in n } } }
    }

    /** [s] lower-cased with its accents removed ("Télé" -> "tele"). */
    private fun fold(s: String): String =
        marks.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase(Locale.ROOT)
}
