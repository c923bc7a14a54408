/*
 * The Settings dialogs that load from the catalogue: the categories to hide, the categories to
 * lock behind the PIN, and the account dialog's expiry line. The category dialogs list a
 * section's categories with check boxes and save the checked ids on "Save"; the expiry line is
 * the line's account as the provider reports it (Catalog.account).
 */
package com.velvolin.iptv.ui

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.CategoryNames
import com.velvolin.iptv.core.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * Lets the user choose the categories of [section] ("live", "vod" or "series") to hide, starting
 * from [preset] when given (else the saved choice), and saves them with Prefs.setHidden. The
 * browsing screens leave hidden categories out.
 */
suspend fun hideCategories(section: String, activity: SettingsActivity, preset: Set<String>?) {
    val cats = sectionCategories(activity, section)
        ?: return activity.toast(activity.getString(R.string.no_categories))
    pickCategories(activity, activity.getString(R.string.hide_categories), cats,
        preset ?: Prefs.hidden(activity, section)) { Prefs.setHidden(activity, section, it) }
}

/**
 * Lets the user choose the categories of [section] locked behind the PIN (Prefs.setParentalCats);
 * the caller has already asked for the PIN.
 */
suspend fun lockCategories(section: String, activity: SettingsActivity) {
    val cats = sectionCategories(activity, section)
        ?: return activity.toast(activity.getString(R.string.no_categories))
    pickCategories(activity, activity.getString(R.string.s_parental_lock), cats,
        Prefs.parentalCats(activity, section)) { Prefs.setParentalCats(activity, section, it) }
}

/**
 * Shows in [info] the line's expiry as the provider reports it ("Expires: 31 Dec 2030"), or
 * "Expiry unknown" when the provider gives none (an unlimited line), cannot be reached, or the
 * playlist is M3U.
 */
suspend fun checkAccountExpiry(info: TextView, activity: SettingsActivity) {
    val seconds = withContext(Dispatchers.IO) { Catalog.account(activity)?.expiresAt }
    info.text = if (seconds == null) activity.getString(R.string.expiry_unknown)
    else activity.getString(R.string.expiry_fmt,
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(seconds * 1000)))
}

/**
 * The categories of [section] with localized names, null when there are none or they cannot be
 * loaded.
 */
private suspend fun sectionCategories(activity: SettingsActivity, section: String): List<Catalog.Category>? =
    withContext(Dispatchers.IO) {
        runCatching {
            val cats = when (section) {
                "vod" -> Catalog.vodCategories(activity)
                "series" -> Catalog.seriesCategories(activity)
                else -> Catalog.liveCategories(activity)
            }
            CategoryNames.localize(activity, cats)
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

/**
 * A check-box list of [cats] titled [title], [checked] ids ticked; "Save" hands the ticked ids to
 * [save] (ids saved earlier that the list no longer shows are kept) and says "Done".
 */
private fun pickCategories(
    activity: SettingsActivity,
    title: String,
    cats: List<Catalog.Category>,
    checked: Set<String>,
    save: (Set<String>) -> Unit,
) {
    val chosen = checked.toMutableSet()
    AlertDialog.Builder(activity).setTitle(title)
        .setMultiChoiceItems(cats.map { it.name }.toTypedArray(),
            BooleanArray(cats.size) { cats[it].id in chosen }) { _, w, on ->
            if (on) chosen += cats[w].id else chosen -= cats[w].id
        }
        .setPositiveButton(R.string.save) { _, _ ->
            save(chosen.toSet()); activity.toast(activity.getString(R.string.done))
        }
        .setNegativeButton(R.string.cancel, null).show()
}
