/*
 * Stores operator branding from the server in the trex_brand preferences and applies it to views.
 * refresh fetches the brand from ApiClient on the IO dispatcher and hands it to cache, which
 * writes every field, using empty strings for missing ones. The getters then treat blank or
 * unparsable values as absent. The apply helpers read these getters at call time, and BrandMedia
 * checks override cached values for the name, the BrandLoadingView accent and the logo.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.edit
import coil.load
import coil.request.CachePolicy
import com.velvolin.iptv.R
import com.velvolin.iptv.ui.BrandLoadingView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Operator white-label branding. */
object BrandManager {

    private const val K_LOGO = "brand_logo"
    private const val K_NAME = "brand_name"
    private const val K_ACCENT = "brand_accent"
    private const val K_TEXT = "brand_text"
    private const val K_FOOTER = "brand_footer"

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("trex_brand", Context.MODE_PRIVATE)

    fun logoUrl(ctx: Context): String? =
        sp(ctx).getString(K_LOGO, null)?.takeIf { it.isNotBlank() }

    /**
     * Order matters: the BrandMedia checks win over any cached name, with isTrex checked first,
     * then isGronk, then enabled.
     */
    fun brandName(ctx: Context): String? = when {
        BrandMedia.isTrex(ctx) -> "TREX IPTV"
        BrandMedia.isGronk(ctx) -> "GRONK Media"
        BrandMedia.enabled(ctx) -> "M1K3TV Plus"
        else -> sp(ctx).getString(K_NAME, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; an empty or malformed
     * string is caught and reported as no accent.
     */
    fun accent(ctx: Context): Int? =
        sp(ctx).getString(K_ACCENT, null)?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    fun textColor(ctx: Context): Int? =
        sp(ctx).getString(K_TEXT, null)?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    fun footerText(ctx: Context): String? =
        sp(ctx).getString(K_FOOTER, null)?.takeIf { it.isNotBlank() }

    /**
     * A null dto writes empty strings to every key, which the getters read as unset, so this also
     * wipes earlier branding. commit = false makes the write asynchronous through apply.
     */
    fun cache(ctx: Context, dto: BrandDto?) {
        sp(ctx).edit(commit = false) {
            putString(K_LOGO, dto?.logo?.takeIf { it.isNotBlank() }?.let { Updater.absolute(it) } ?: "")
            putString(K_NAME, dto?.name ?: "")
            putString(K_ACCENT, dto?.accent ?: "")
            putString(K_TEXT, dto?.text ?: "")
            putString(K_FOOTER, dto?.footer ?: "")
        }
    }

    /** Fetch the brand once (background) and cache it. */
    suspend fun refresh(ctx: Context) {
        val resp = withContext(Dispatchers.IO) {
            // Any network or parsing failure yields null here and keeps the stored branding; an
            // answer without a brand clears it through cache.
            runCatching { ApiClient.service(ctx).brand() }.getOrNull()
        } ?: return
        cache(ctx, resp.brand)
    }

    /** Tint buttons / progress with the operator accent, if one is set. */
    fun applyAccent(vararg views: View?) {
        // The context comes from the first non-null view; the method returns quietly if every view
        // is null or no valid accent is stored.
        val color = accent(views.firstOrNull { it != null }?.context ?: return) ?: return
        val list = ColorStateList.valueOf(color)
        for (view in views.filterNotNull()) {
            when (view) {
                // Branded media keeps its own loading colours.
                is BrandLoadingView -> if (!BrandMedia.enabled(view.context)) view.setAccent(list)
                is ProgressBar -> {
                    view.indeterminateTintList = list
                    view.progressTintList = list
                }
                else -> view.backgroundTintList = list
            }
        }
    }

    /** Apply the operator text colour, if one is set. */
    fun applyTextColor(vararg views: TextView?) {
        // Same rules as applyAccent: with no non-null view or no parsable colour the views stay
        // untouched.
        val color = textColor(views.firstOrNull { it != null }?.context ?: return) ?: return
        for (view in views.filterNotNull()) view.setTextColor(color)
    }

    /** Load the operator logo (or keep the bundled default). */
    fun applyLogo(iv: ImageView) {
        if (BrandMedia.enabled(iv.context)) {
            // Branded media shows the bundled logo with a minimum height of 96dp.
            iv.setImageDrawable(null)
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            iv.layoutParams?.let { params ->
                val floor = (96 * iv.resources.displayMetrics.density).toInt()
                // Only positive heights below the floor are raised; MATCH_PARENT and WRAP_CONTENT
                // are negative and stay as they are. Example: at density 2.0 the floor is 192 px,
                // so a 150 px height becomes 192.
                if (params.height in 1 until floor) {
                    params.height = floor
                    iv.layoutParams = params
                }
            }
            // The bundled logo skips the memory cache and is decoded at 384 px.
            iv.load(R.drawable.logo) {
                crossfade(false)
                memoryCachePolicy(CachePolicy.DISABLED)
                size(384)
            }
            return
        }
        val url = logoUrl(iv.context) ?: return // no custom logo -> keep the default
        // The current drawable serves as both placeholder and error image, so the default logo
        // stays visible while loading and if the URL fails.
        iv.load(url) {
            placeholder(iv.drawable)
            error(iv.drawable)
        }
    }
}
