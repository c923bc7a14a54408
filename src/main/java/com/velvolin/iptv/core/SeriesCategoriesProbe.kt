/*
 * Reports whether the series category listing returned at least one entry.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtreamApi

internal suspend fun seriesCategoriesProbe(api: XtreamApi, user: String, pass: String): Boolean =
    api.seriesCategories(user, pass).isNotEmpty()
