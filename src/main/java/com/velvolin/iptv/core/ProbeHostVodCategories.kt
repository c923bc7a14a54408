/*
 * VOD categories count as available when at least one is listed.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtreamApi

internal suspend fun XtreamApi.vodCategoriesAvailable(user: String, pass: String): Boolean =
vodCategories(user, pass).isNotEmpty()
