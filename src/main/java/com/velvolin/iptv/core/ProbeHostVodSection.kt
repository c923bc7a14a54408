/*
 * Wraps the VOD category check in Catalog.sectionAvailable for host probing.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtreamApi

internal suspend fun XtreamApi.probeVodSection(user: String, pass: String): Boolean =
Catalog.sectionAvailable { vodCategoriesAvailable(user, pass) }
