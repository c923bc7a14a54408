/*
 * One card of a poster grid or rail: the item's id, its title, its poster image, how far it has
 * been watched and whether it is a favourite. PosterAdapter diffs these by id and by full equality,
 * and restamps the favourite flag with copy.
 */
package com.velvolin.iptv.ui.grid

/**
 * A poster card's data. [progress] is a percentage; any value outside 0..100, such as the default
 * -1, means unknown and hides the progress bar. [fav] marks the card with the favourite badge.
 * For example, PosterItem("42", "Heat", null, 60) is a favourite-less card 60% watched.
 */
data class PosterItem(
    val id: String,
    val title: String,
    val image: String?,
    val progress: Int = -1,
    val fav: Boolean = false,
)
