/*
 * The movie and series list screens in home styles 8, 9 and 11. Written by issue 6.
 */
package com.velvolin.iptv.ui

import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.databinding.ActivityCatalogBinding

/** Dresses [binding] of [activity] in the look of home style [style]. */
class ReferencePlainCatalog(
    private val activity: AppCompatActivity,
    private val binding: ActivityCatalogBinding,
    private val style: Int,
) {
    /** Shows [name] as the current category. */
    fun category(name: String): Unit = TODO("issue 6")
}
