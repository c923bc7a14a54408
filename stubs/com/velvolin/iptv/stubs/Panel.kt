/*
 * Stands in for the operator's panel (the server behind DeviceApi, the hotel player check, the
 * brand and the report endpoint), written from the app's calls alone. Its operator data comes from
 * stubs/data/operator.json; what devices do (register, lines added, detaches, ...) is kept in
 * memory for as long as the JVM runs. Each group of endpoints lives in its own Panel*.kt file and
 * is registered in [start].
 */
package com.velvolin.iptv.stubs

import org.json.JSONObject
import java.io.File

object Panel {
    val server = StubServer()

    /** The operator data file, read once. */
    val operator: JSONObject by lazy { stubData("operator.json") }

    private var routed = false

    /** Registers the endpoints once and starts listening; returns the base address. */
    @Synchronized
    fun start(): String {
        if (!routed) {
            routed = true
            accountRoutes()
            deviceRoutes()
            reportRoutes()
            configRoutes()
        }
        return server.start().url
    }
}

/** A JSON data file of stubs/data (the folder can be moved with -Dstubs.data=DIR). */
fun stubData(name: String): JSONObject =
    JSONObject(File(System.getProperty("stubs.data", "stubs/data"), name).readText())
