/*
 * The HTTP side of the stand-ins: okhttp's MockWebServer on 127.0.0.1 with a dispatcher that runs
 * the first route whose method and path match, and 404 for anything else. The panel and provider
 * stand-ins each keep their routes and state on one of these.
 */
package com.velvolin.iptv.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class StubServer {

    /** One request as a route sees it. */
    class Call(val request: RecordedRequest) {
        val path: String = request.requestUrl!!.encodedPath
        val body: String = request.body.readUtf8()

        fun query(name: String): String? = request.requestUrl!!.queryParameter(name)

        /** The JSON body, empty when there is none. */
        fun json(): JSONObject = JSONObject(body.ifBlank { "{}" })

        /** The fields of a form-encoded body. */
        fun form(): Map<String, String> = body.split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    private class Route(val method: String, val path: Regex, val handler: (Call) -> MockResponse)

    private val routes = CopyOnWriteArrayList<Route>()
    private var server: MockWebServer? = null

    /** While true every connection is dropped at once, as by a dead host; the port stays. */
    @Volatile
    var down = false

    /** Serves [method] requests whose path matches [path] (a regular expression) with [handler]. */
    fun route(method: String, path: String, handler: (Call) -> MockResponse) {
        routes += Route(method, Regex(path), handler)
    }

    /** Starts listening on [port] (0 for any free one); the routes stay across a stop and start. */
    @Synchronized
    fun start(port: Int = 0): StubServer {
        if (server != null) return this
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (down) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    val call = Call(request)
                    val route = routes.firstOrNull { it.method == request.method && it.path.matches(call.path) }
                        ?: return MockResponse().setResponseCode(404)
                    return runCatching { route.handler(call) }
                        .getOrElse { json(500, JSONObject().put("message", it.toString())) }
                }
            }
            start(InetAddress.getByName("127.0.0.1"), port)
        }
        return this
    }

    /** Stops listening, so calls to it fail as to a dead host. */
    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }

    val port: Int get() = server!!.port

    /** The base address, ending in a slash. */
    val url: String get() = "http://127.0.0.1:$port/"
}

/** A JSON answer. */
fun json(code: Int, body: Any): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

fun json(body: Any): MockResponse = json(200, body)
