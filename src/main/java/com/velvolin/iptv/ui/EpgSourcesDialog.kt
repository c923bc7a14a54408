/*
 * The guide source choice in Settings: the provider's own guide, a country feed or a custom URL.
 * The choice is saved with Prefs.setEpgUrl (the feed's address, null for the provider's guide)
 * and Prefs.setEpgHost (that address's host, null for the provider's guide); the TV guide reads
 * them. A custom address that is not a valid http:// or https:// URL is refused.
 */
package com.velvolin.iptv.ui

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

object EpgSourcesDialog {

    /** Country codes offered as guide feeds, shown by their names in the device language. */
    private val countries = listOf("us", "gb", "ca", "au", "fr", "be", "de", "es", "it", "pt", "nl",
        "tr", "ma", "dz", "tn", "eg", "sa", "ae", "mx", "br")

    /** Shows the choice over [activity]; the current source is the one marked. */
    fun show(activity: SettingsActivity) {
        val url = Prefs.epgUrl(activity)
        val current = when {
            url == null -> 0
            countries.any { url == feed(it) } -> 1
            else -> 2
        }
        val opts = arrayOf(activity.getString(R.string.epg_sources_provider),
            activity.getString(R.string.epg_sources_country), activity.getString(R.string.epg_sources_custom))
        AlertDialog.Builder(activity).setTitle(R.string.s_epg_sources)
            .setSingleChoiceItems(opts, current) { d, w ->
                d.dismiss()
                when (w) {
                    0 -> save(activity, null)
                    1 -> chooseCountry(activity)
                    else -> askUrl(activity, url.takeIf { current == 2 })
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * [text] trimmed when it is a usable guide address (http or https with a host), else null.
     * For example " https://epg.example/guide.xml " gives "https://epg.example/guide.xml", and
     * "ftp://epg.example/x" or "guide.xml" give null.
     */
    fun validUrl(text: String): String? = text.trim().takeIf { it.toHttpUrlOrNull() != null }

    /** The feed address of country [code] under BuildConfig.EPG_FEED_URL, e.g. "…/guides/fr.xml.gz" for France. */
    private fun feed(code: String) = BuildConfig.EPG_FEED_URL.trimEnd('/') + "/$code.xml.gz"

    private fun chooseCountry(activity: SettingsActivity) {
        val names = countries.map { Locale("", it.uppercase(Locale.ROOT)).displayCountry }
        val cur = countries.indexOfFirst { Prefs.epgUrl(activity) == feed(it) }
        AlertDialog.Builder(activity).setTitle(R.string.epg_sources_country)
            .setSingleChoiceItems(names.toTypedArray(), cur) { d, w ->
                d.dismiss(); save(activity, feed(countries[w]))
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun askUrl(activity: SettingsActivity, current: String?) {
        val field = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = "https://"; setText(current.orEmpty())
        }
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity).apply { setPadding(pad, pad / 2, pad, 0); addView(field, -1, -2) }
        AlertDialog.Builder(activity).setTitle(R.string.epg_sources_custom)
            .setMessage(R.string.epg_sources_description).setView(box)
            .setPositiveButton(R.string.save) { _, _ ->
                val url = validUrl(field.text.toString())
                if (url == null) activity.toast(activity.getString(R.string.epg_invalid_url))
                else save(activity, url)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** Saves [url] as the guide source (null: the provider's guide) and says so. */
    private fun save(activity: SettingsActivity, url: String?) {
        Prefs.setEpgUrl(activity, url)
        Prefs.setEpgHost(activity, url?.toHttpUrlOrNull()?.host)
        activity.toast(activity.getString(R.string.epg_sources_saved))
    }
}
