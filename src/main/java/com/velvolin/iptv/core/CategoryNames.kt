/*
 * Turns a raw provider category name into a localized label. It trims the name, strips a short
 * language prefix, removes accents, lowercases and collapses whitespace, then looks the result up
 * in MAP. localize shows the resource string on a hit and otherwise keeps the name as given.
 * isAdult uses the same normalized key and also matches adult marker substrings anywhere in it.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.R
import java.text.Normalizer
import java.util.Locale

/**
 * Maps provider category names, which may come in French, Spanish, Arabic
 * or any case, onto a handful of recognised generic buckets and shows the
 * localized label for those. Unknown names render as-is.
 */
object CategoryNames {
    /**
     * Keys must already be in normalize output form (lowercase, unaccented, single spaces), or
     * lookups never hit them. Repeated spellings within a set collapse into a single entry.
     */
    private val MAP = buildMap {
        val all = setOf("all", "tout", "tous", "todos", "toutes", "general", "general", "الكل")
        all.forEach { put(it, R.string.all) }
        val movies = setOf("movies", "movie", "films", "film", "peliculas", "pelicula", "vod", "افلام", "أفلام")
        movies.forEach { put(it, R.string.movies) }
        val series = setOf("series", "serie", "seriex", "series tv", "مسلسلات")
        series.forEach { put(it, R.string.series) }
        val kids = setOf("kids", "enfants", "enfant", "ninos", "ninos", "dessins animes", "cartoons", "اطفال", "أطفال")
        kids.forEach { put(it, R.string.cat_kids) }
        val sports = setOf("sport", "sports", "deportes", "رياضة", "رياضه")
        sports.forEach { put(it, R.string.cat_sports) }
        val news = setOf("news", "actualites", "actualite", "info", "infos", "noticias", "اخبار", "أخبار")
        news.forEach { put(it, R.string.cat_news) }
        val music = setOf("music", "musique", "musica", "موسيقى")
        music.forEach { put(it, R.string.cat_music) }
        val docs = setOf("documentaries", "documentary", "documentaires", "documentaire", "documentales", "وثائقيات", "وثائقي", "وثايقيات", "وثايقي")
        docs.forEach { put(it, R.string.cat_documentaries) }
        val adults = setOf("adults", "adult", "adultes", "adulte", "adultos", "xxx", "للكبار", "للبالغين")
        adults.forEach { put(it, R.string.cat_adults) }
        val enter = setOf("entertainment", "divertissement", "divertissements", "entretenimiento", "ترفيه")
        enter.forEach { put(it, R.string.cat_entertainment) }
    }

    /**
     * Leading language prefixes such as "EN | Sports", "FR: Cine" or
     * "AR - أفلام". Strips only a short (2-4 letter) alpha token followed
     * by a separator so real names survive.
     */
    private val PREFIX_RE = Regex("^[A-Za-z]{2,4}\\s*[|:\\-–]\\s*")
    /**
     * After NFD decomposition, this drops the combining marks, so "Películas" becomes "peliculas".
     */
    private val ACCENT_RE = Regex("\\p{Mn}+")
    private val SPACE_RE = Regex("\\s+")

    /** Substrings that mark a category as adult. */
    private val ADULT_MARKERS = listOf("xxx", "18+", "+18", "adult", "porn", "للكبار", "للبالغين")

    /**
     * Example: " | FR: Séries " becomes "| FR: Séries" after the first trim, then "FR: Séries"
     * after the pipe and space trims, then "Séries" once PREFIX_RE removes the prefix. normalize
     * then turns that into "series".
     */
    private fun stripPrefix(raw: String): String =
        raw.trim()
            .trim('|')
            .trim()
            .replace(PREFIX_RE, "")
            .trim()

    /**
     * lowercase uses Locale.ROOT so the result does not change with the device locale.
     */
    private fun normalize(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(ACCENT_RE, "")
            .lowercase(Locale.ROOT)
            .replace(SPACE_RE, " ")
            .trim()

    /**
     * On a miss, this returns the original name with its prefix still on, so "EN | Drama" is shown
     * unchanged.
     */
    fun localize(ctx: Context, name: String): String {
        val key = MAP[normalize(stripPrefix(name))]
        return if (key != null) ctx.getString(key) else name
    }

    /**
     * True when an (unlocalized) category is adult content: either one of
     * the known adult spellings or any name carrying an adult marker.
     */
    fun isAdult(name: String): Boolean {
        val n = normalize(stripPrefix(name))
        // Example: "FR | Films 18+" normalizes to "films 18+". This is not the adult key, but the
        // "18+" marker below matches it.
        if (MAP[n] == R.string.cat_adults) return true
        return ADULT_MARKERS.any { n.contains(it) }
    }

    /**
     * Returns a new list in which only each category's name is replaced. All other fields carry
     * over through copy.
     */
    fun localize(ctx: Context, cats: List<Catalog.Category>): List<Catalog.Category> =
        cats.map { it.copy(name = localize(ctx, it.name)) }
}
