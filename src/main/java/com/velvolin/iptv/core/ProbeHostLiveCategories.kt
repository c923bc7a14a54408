/*
 * Live categories count as available when at least one is listed.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtreamApi

internal suspend fun XtreamApi.liveCategoriesAvailable(user: String, pass: String): Boolean =
liveCategories(user, pass).isNotEmpty()
