/*
 * Decides whether the saved host needs repair: it skips while the host's health record is fresh,
 * probes the host, and passes inconclusive results to fixHost.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.os.SystemClock

/**
* If the active Xtream playlist has a better healthy host, save and rotate to it.
* Returns true when the active host changed.
*/
internal suspend fun Catalog.ensureBestHost(ctx: Context): Boolean {
val dto = PlaylistStore.get(ctx) ?: return false
val key = hostHealthKey(ctx, dto) ?: return false
if (hostHealth.isFresh(key, SystemClock.elapsedRealtime())) return false

val user = dto.username ?: ""
val pass = dto.password ?: ""
// Initial health probe: verify authentication and essential catalogues.
val health = probeHost(dto.host!!, user, pass)
// The probe suspends, so the saved playlist or network may change meanwhile; a different health
// key means the result no longer applies.
if (hostHealthKey(ctx, PlaylistStore.get(ctx)) != key) return false
val definitelyInactive = health.authenticated == true && health.active == false
// Usable needs all three sections: authenticated with sections 2 falls through to repair, while an
// inactive account is never repaired.
val definitelyUsable = health.authenticated == true && health.sections == 3
if (definitelyInactive) return false
if (definitelyUsable) {
hostHealth.rememberSuccess(key, SystemClock.elapsedRealtime())
HostLog.note(
"startup host healthy: authenticated account and all catalogues",
)
return false
}

HostLog.note("startup host recovery: authenticated=${health.authenticated} sections=${health.sections}")
val resolved = fixHost(ctx) ?: return false

return ProviderHostPolicy.normalize(resolved) != ProviderHostPolicy.normalize(dto.host)
}
