/*
 * The movie and series list screens in home styles 8, 9 and 11: the top bar's buttons take the
 * style's focus look (ReferenceUi), and the screen title names the section and the current
 * category, e.g. "Movies / Action".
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
    /** The title the screen set before the first category ("Movies", or the picker's label). */
    private val section: CharSequence = binding.screenTitle.text

    init {
        listOf(binding.btnBack, binding.btnSort, binding.screenTitle).forEach {
            ReferenceUi.own(it)
            it.background = ReferenceUi.states(it, style)
        }
    }

    /** Shows [name] as the current category after the section's title; blank shows the title alone. */
    fun category(name: String) {
        binding.screenTitle.text = if (name.isBlank()) section else "$section / $name"
    }
}
