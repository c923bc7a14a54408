/*
 * The name predicate of the search screen.
 */
package com.velvolin.iptv.core

/** Catalogue search matching. */
object CatalogSearch {
    /** A predicate over names for [query]: case and accents ignored, every word of the query found. */
    fun matcher(query: String): (String) -> Boolean = TODO("issue 11")
}
