/*
 * Stands in for the panel's device endpoints (DeviceApi: register, playlist, contact, reset,
 * config, hosts, brand), the portal's `add` form and the hotel player check (PlayerApi), written
 * from the app's calls alone. Operator data (stubs/data/operator.json):
 * - "lines": id -> playlist fields (type, name, host, username, password) plus "expires_at".
 *   A string starting with "@" names a stand-in's address: "@main", "@second" (providers), "@panel".
 * - "devices": device id -> {"status": "blocked"|"suspended"|..., "message", "line": line id,
 *   "room": hotel room}. A status other than "active" is answered instead of any line; "line" is a
 *   line the operator assigned; tests may add entries at run time (Panel.operator is mutable).
 * - "rooms": room -> {"line": line id}: the hotel check and the device playlist answer the line of
 *   the device's room (the room from "devices", else the one the device registered with).
 * - "hosts", "brand", "config" (the config answer, "brand" added), "refused_users" (usernames
 *   that `add` refuses).
 * What devices do (registrations, lines added, detaches, contact profiles) is kept in [PanelDevices].
 */
package com.velvolin.iptv.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Device state on the panel stand-in, kept for the JVM's life. */
object PanelDevices {
    /** A line assigned to a device key, with the revision the panel gave the assignment. */
    class Assignment(val playlist: JSONObject, val expiresAt: String?, val revision: String)

    /** Device id -> key, set by register. */
    val keys = ConcurrentHashMap<String, String>()
    /** Device id -> room sent with register. */
    val rooms = ConcurrentHashMap<String, String>()
    /** Key -> assigned line. */
    val lines = ConcurrentHashMap<String, Assignment>()
    /** Device id -> saved contact profile. */
    val contacts = ConcurrentHashMap<String, JSONObject>()
    /** Register calls seen; the next [registerFailures] of them answer 503. */
    val registers = AtomicInteger()
    @Volatile var registerFailures = 0
    /** While true, `add` answers a line it takes with an empty object, leaving "ok" out. */
    @Volatile var addAnswersEmpty = false
    /** Playlist lookups answered (device playlist endpoint), counted once the line is read. */
    val lookups = AtomicInteger()
    private val seeded = ConcurrentHashMap.newKeySet<String>()
    private val revision = AtomicInteger()

    /** Assigns [playlist] to [key] under a new revision ("r1", "r2", ...). */
    fun assign(key: String, playlist: JSONObject, expiresAt: String?): Assignment =
        Assignment(playlist, expiresAt, "r${revision.incrementAndGet()}").also { lines[key] = it }

    /** The line of [key]; the operator's "line" for device [id] is assigned once, at first sight. */
    fun lineOf(id: String, key: String): Assignment? {
        val opLine = Panel.operatorDevice(id)?.optString("line").orEmpty()
        if (opLine.isNotEmpty() && seeded.add(id)) Panel.line(opLine)?.let { (p, exp) -> assign(key, p, exp) }
        return lines[key]
    }
}

/** Operator entry of device [id], null when the operator data has none. */
internal fun Panel.operatorDevice(id: String): JSONObject? = operator.optJSONObject("devices")?.optJSONObject(id)

/** [value] with an "@name" stand-in address resolved (no trailing slash). */
internal fun resolve(value: String): String = when (value) {
    "@main" -> Provider.main.server.url.trimEnd('/')
    "@second" -> Provider.second.server.url.trimEnd('/')
    "@panel" -> Panel.server.url.trimEnd('/')
    else -> value
}

/** The operator line [id] as a playlist object and its expiry; null when unknown. */
internal fun Panel.line(id: String): Pair<JSONObject, String?>? {
    val l = operator.optJSONObject("lines")?.optJSONObject(id) ?: return null
    val p = JSONObject()
    for (k in listOf("type", "name", "host", "username", "password", "url")) if (l.has(k)) p.put(k, resolve(l.getString(k)))
    return p to l.optString("expires_at").ifEmpty { null }
}

/** The line of device [id]'s room under the revision "room-<room>"; null when the room has none. */
private fun Panel.roomLine(id: String): PanelDevices.Assignment? {
    val room = operatorDevice(id)?.optString("room").orEmpty().ifEmpty { PanelDevices.rooms[id].orEmpty() }
    val (p, exp) = operator.optJSONObject("rooms")?.optJSONObject(room)?.optString("line")?.let { line(it) } ?: return null
    return PanelDevices.Assignment(p, exp, "room-$room")
}

/** The playlist answer for a device (also the hotel check's shape). */
private fun playlistAnswer(status: String, a: PanelDevices.Assignment? = null, message: String? = null) =
    JSONObject().put("status", status).put("message", message).apply {
        if (a != null) put("playlist", a.playlist).put("expires_at", a.expiresAt).put("assignment_revision", a.revision)
    }

/** Registers the device endpoints, `add` and the hotel player check. */
internal fun Panel.deviceRoutes() {
    val d = PanelDevices
    server.route("POST", "/v1/device/register") { c ->
        val b = c.json()
        d.registers.incrementAndGet()
        if (d.registerFailures > 0) {
            d.registerFailures--
            return@route json(503, JSONObject().put("message", "Try again later"))
        }
        d.keys[b.getString("device_id")] = b.getString("key")
        b.optString("room").takeIf { it.isNotEmpty() && it != "null" }?.let { d.rooms[b.getString("device_id")] = it }
        json(JSONObject().put("status", "ok"))
    }
    server.route("GET", "/v1/device/playlist") { c ->
        val id = c.query("device_id").orEmpty()
        val key = c.query("key").orEmpty()
        val op = operatorDevice(id)
        if (op == null && d.keys[id] != key) return@route json(404, JSONObject().put("message", "Unknown device"))
        val status = op?.optString("status").orEmpty().ifEmpty { "active" }
        if (status != "active") return@route json(playlistAnswer(status, message = op?.optString("message")?.ifEmpty { null }))
        val a = roomLine(id) ?: d.lineOf(id, key)
        d.lookups.incrementAndGet()
        json(if (a == null) playlistAnswer("pending") else playlistAnswer("active", a))
    }
    server.route("POST", "/add") { c ->
        val f = c.form()
        val user = f["username"].orEmpty()
        val refused = operator.optJSONArray("refused_users") ?: JSONArray()
        val message = when {
            f["key"].orEmpty() !in d.keys.values -> "Unknown device key"
            user.isBlank() || f["password"].isNullOrBlank() -> "Username and password are required"
            (0 until refused.length()).any { refused.getString(it) == user } -> "This line is not accepted by the operator"
            else -> null
        }
        if (message != null) return@route json(JSONObject().put("ok", false).put("message", message))
        val p = JSONObject().put("type", f["type"] ?: "xtream").put("name", f["name"]).put("host", f["host"])
            .put("username", user).put("password", f["password"])
        // The operator's expiry of the same account, when it knows one.
        val lines = operator.optJSONObject("lines") ?: JSONObject()
        val exp = lines.keySet().mapNotNull { line(it) }.firstOrNull { it.first.optString("username") == user }?.second
        d.assign(f.getValue("key"), p, exp)
        json(if (d.addAnswersEmpty) JSONObject() else JSONObject().put("ok", true))
    }
    server.route("POST", "/v1/device/reset") { c ->
        val b = c.json()
        val key = b.getString("key")
        val a = d.lineOf(b.getString("device_id"), key)
        if (a == null || a.revision != b.optString("revision")) {
            return@route json(409, JSONObject().put("message", "The assignment has changed"))
        }
        d.lines.remove(key)
        json(JSONObject().put("ok", true))
    }
    server.route("GET", "/v1/device/contact") { c ->
        json(d.contacts[c.query("device_id").orEmpty()] ?: JSONObject())
    }
    server.route("POST", "/v1/device/contact") { c ->
        val b = c.json()
        val profile = JSONObject()
        for (k in listOf("email", "marketing", "notifications", "language", "notice_version", "phone", "sms_marketing", "sms_notice_version")) {
            if (b.has(k)) profile.put(k, b.get(k))
        }
        d.contacts[b.getString("device_id")] = profile
        json(profile)
    }
    server.route("GET", "/v1/device/hosts") {
        val h = operator.optJSONArray("hosts") ?: JSONArray()
        json(JSONObject().put("hosts", JSONArray((0 until h.length()).map { resolve(h.getString(it)) })))
    }
    server.route("GET", "/v1/device/brand") { json(JSONObject().put("brand", operator.optJSONObject("brand"))) }
    server.route("GET", "/v1/device/config") { c ->
        val cfg = JSONObject((operator.optJSONObject("config") ?: JSONObject()).toString())
        if (!cfg.has("brand")) cfg.put("brand", operator.optJSONObject("brand"))
        operatorDevice(c.query("device_id").orEmpty())?.optJSONObject("config")?.let { o -> o.keySet().forEach { cfg.put(it, o.get(it)) } }
        json(cfg)
    }
    server.route("POST", "/v1/player/check") { c ->
        val b = c.json()
        val id = b.optString("android_id")
        d.keys[id] = b.optString("activation_key")
        val op = operatorDevice(id)
        val status = op?.optString("status").orEmpty().ifEmpty { "active" }
        if (status != "active") return@route json(playlistAnswer(status, message = op?.optString("message")?.ifEmpty { null }))
        val a = roomLine(id) ?: d.lineOf(id, b.optString("activation_key"))
        json(if (a == null) playlistAnswer("pending") else playlistAnswer("active", a))
    }
}
