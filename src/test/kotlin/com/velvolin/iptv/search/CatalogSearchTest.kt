/*
 * The search predicate: case and accents ignored, every query word found in any order.
 */
package com.velvolin.iptv.search

import com.velvolin.iptv.core.CatalogSearch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogSearchTest {
    @Test
    fun caseAndAccentsIgnored() {
        assertTrue(CatalogSearch.matcher("TELE cafe")("Télé Café HD"))
        assertTrue(CatalogSearch.matcher("Éte")("ete mix"))
        assertFalse(CatalogSearch.matcher("cafe")("Caff News"))
    }

    @Test
    fun everyWordInAnyOrder() {
        val m = CatalogSearch.matcher("  sport   news ")
        assertTrue(m("News 24 Sport"))
        assertTrue(m("Sportnews"))
        assertFalse(m("Sport 1"))
    }
}
