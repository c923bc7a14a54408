package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtreamApi

/** The series catalogue probe: any series category proves it. */
internal suspend fun seriesSectionProbe(api: XtreamApi, user: String, pass: String): Boolean =
    Catalog.sectionAvailable { seriesCategoriesProbe(api, user, pass) }
