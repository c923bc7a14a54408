/*
 * Wraps the live category check in Catalog.sectionAvailable for host probing.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtreamApi

internal suspend fun XtreamApi.probeLiveSection(user: String, pass: String): Boolean =
Catalog.sectionAvailable { liveCategoriesAvailable(user, pass) }
