/*
 * Stands in for the WARP registration service at the WARP address setting (iptv.warp_url): POST
 * reg with the device's WireGuard public key answers a tunnel config (the peer's key and endpoint,
 * the interface addresses), a new address for each key registered. Keys that are not 32 bytes of
 * base64 are refused with 400.
 */
package com.velvolin.iptv.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

object WarpRegistration {
    val server = StubServer()

    /** The public keys registered so far, in order. */
    val keys = CopyOnWriteArrayList<String>()

    /** The peer key every answer carries. */
    const val PEER_KEY = "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo="

    private var routed = false

    /** Registers the route once and starts listening; returns the base address. */
    @Synchronized
    fun start(): String {
        if (!routed) {
            routed = true
            server.route("POST", "/reg") { call ->
                val key = call.json().optString("key")
                if (runCatching { Base64.getDecoder().decode(key).size }.getOrNull() != 32)
                    return@route json(400, JSONObject().put("message", "bad key"))
                keys += key
                val n = keys.size + 1
                json(200, JSONObject().put("id", "t.$n").put("config", JSONObject()
                    .put("peers", JSONArray().put(JSONObject().put("public_key", PEER_KEY)
                        .put("endpoint", JSONObject().put("host", "127.0.0.1:2408"))))
                    .put("interface", JSONObject().put("addresses",
                        JSONObject().put("v4", "172.16.0.$n").put("v6", "fd01:db8::$n")))))
            }
        }
        return server.start().url
    }
}
