/*
 * Stands in for the panel's problem-report endpoint (Reporter posts {device_id, key, kind, text}
 * to v1/device/report) and for v1/device/notif_seen (PanelNotifications tells which broadcast a
 * device showed), written from the app's calls alone. The broadcast itself is served in the config
 * answer: operator data "config" -> "broadcast" ({"id", "text", "image", "times"}), absent by
 * default. Reports and seen counts are kept in [PanelReports] for the JVM's life.
 */
package com.velvolin.iptv.stubs

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** What devices reported to the panel stand-in. */
object PanelReports {
    /** Every report body received, oldest first. */
    val reports = CopyOnWriteArrayList<JSONObject>()
    /** "deviceId:broadcastId" -> how many times the device reported the broadcast seen. */
    val seen = ConcurrentHashMap<String, AtomicInteger>()
    /** While true, reports are answered 503 (the panel failing). */
    @Volatile var refuse = false

    /** Times [device] reported broadcast [id] seen. */
    fun seenCount(device: String, id: Int): Int = seen["$device:$id"]?.get() ?: 0
}

/** Registers the report and notif_seen endpoints. */
internal fun Panel.reportRoutes() {
    server.route("POST", "/v1/device/report") { c ->
        if (PanelReports.refuse) return@route json(503, JSONObject().put("ok", false))
        PanelReports.reports += c.json()
        json(JSONObject().put("ok", true))
    }
    server.route("POST", "/v1/device/notif_seen") { c ->
        val b = c.json()
        PanelReports.seen.getOrPut("${b.optString("device_id")}:${b.optInt("id")}") { AtomicInteger() }.incrementAndGet()
        json(JSONObject().put("ok", true))
    }
}
