/*
 * Checks a line's credentials against candidate hosts and turns the outcome into a status plus the
 * chosen host.
 */
package com.velvolin.iptv.core

import android.content.Context

/**
 * Verify a line: hand the operator's hosts and the published host to the
 * policy, log the resulting ordered candidates, then authenticate against them.
 */
internal suspend fun Catalog.verifyLine(
    ctx: Context,
    host: String,
    user: String,
    pass: String,
): Pair<Catalog.LineCheck, String?> {
    // Operator hosts enter the policy without any resolved address.
    val operator = Catalog.operatorHosts(ctx).map { ProviderHostPolicy.Host(it, null) }
    // The LinkedHashSet drops duplicate hosts but keeps the policy's priority order.
    val hosts =
        LinkedHashSet(
            ProviderHostPolicy.select(
                saved = host.ifBlank { null },
                domain = null,
                operatorHosts = operator,
            ).hosts,
        )
    HostLog.candidates("verify", hosts)
    // With no candidates there is nothing to probe.
    if (hosts.isEmpty()) return Catalog.LineCheck.UNREACHABLE to null
    val sel = Catalog.selectHost(hosts.toList(), user, pass)
    // A working host wins over a rejection, a rejection alone means bad credentials, and anything
    // else is unreachable.
    return when {
        sel.best != null -> Catalog.LineCheck.OK to sel.best.host
        sel.rejected -> Catalog.LineCheck.BAD_CREDENTIALS to null
        else -> Catalog.LineCheck.UNREACHABLE to null
    }
}
