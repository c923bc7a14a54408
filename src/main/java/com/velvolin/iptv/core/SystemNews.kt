/*
 * Whether the app may post system notifications (the news channel of the contact form).
 */
package com.velvolin.iptv.core

import android.content.Context

/** System notification permission. */
object SystemNews {
    /** True when the app may post notifications. */
    fun allowed(ctx: Context): Boolean = TODO("issue 11")
}
