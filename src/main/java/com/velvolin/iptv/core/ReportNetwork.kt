/*
 * The network details a problem report carries: the playlist host's DNS answers through the app's
 * resolvers, whether the host answers, and the recent host log lines.
 */
package com.velvolin.iptv.core

import android.content.Context

/** Network diagnostics for reports. */
object ReportNetwork {
    /** The collected details. */
    class Details {
        /** The details as report text lines. */
        fun reportLines(): String = TODO("issue 11")
    }

    /** Collects the details; does network work, so it runs off the main thread. */
    suspend fun collect(ctx: Context): Details = TODO("issue 11")
}
