/*
 * Repairs the saved Xtream host by collecting candidate hosts and picking the best through
 * selectHost. The choice is saved only if the account and health key are unchanged after probing;
 * a moved host updates or creates the active playlist.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.sync.withLock

/**
 * Holding hostRepairMutex keeps concurrent repairs from interleaving their saves.
 */
suspend fun Catalog.fixHost(ctx: Context): String? = hostRepairMutex.withLock {
val dto = PlaylistStore.get(ctx) ?: return@withLock null
if (dto.type != "xtream") return@withLock null
val user = dto.username ?: return@withLock null
val pass = dto.password ?: return@withLock null
val expectedKey = hostHealthKey(ctx, dto)

// LinkedHashSet drops duplicate hosts but keeps the policy's order for selectHost.
val candidates = LinkedHashSet<String>()
ProviderHostPolicy.select(
saved = dto.host,
domain = null,
operatorHosts = operatorHosts(ctx).map { host -> ProviderHostPolicy.Host(host, null) },
).hosts.forEach { host -> candidates.add(host) }
HostLog.candidates("fix", candidates)
if (candidates.isEmpty()) return@withLock null
val selection = selectHost(candidates.toList(), user, pass)
val best = selection.best ?: return@withLock null

// Persist only if the saved account and network are unchanged since the repair started.
val latest = PlaylistStore.get(ctx) ?: return@withLock null
if (
latest.type != dto.type ||
latest.username != dto.username ||
latest.password != dto.password ||
latest.host != dto.host ||
hostHealthKey(ctx, latest) != expectedKey
) {
HostLog.note("host recovery discarded: saved account or network changed")
return@withLock null
}

val repaired = latest.copy(host = best.host)
// Hosts equal after normalize cause no save or cache clear, yet best.host is still returned.
val oldHostMoved = ProviderHostPolicy.normalize(latest.host) !=
ProviderHostPolicy.normalize(best.host)
if (oldHostMoved) {
val expiry = PlaylistStore.expiresAt(ctx)
val active = Playlists.all(ctx).firstOrNull { Playlists.isActive(ctx, it) }
PlaylistStore.save(ctx, repaired, expiry)
if (active != null) {
Playlists.update(ctx, active.copy(host = best.host))
} else {
val created = Playlists.addFromDto(ctx, repaired, expiry)
Playlists.markActive(ctx, created.id)
}
clearCaches()
}
// Health is recorded only for a usable result; active null counts as usable, and only false rules
// it out.
if (best.authenticated == true && best.active != false && best.sections > 0) {
hostHealthKey(ctx, repaired)?.let { key ->
hostHealth.rememberSuccess(key, SystemClock.elapsedRealtime())
}
}
best.host
}
