/*
 * Stand-in for the vendor's cloud API, which commands the cameras and is not rebuilt: a small HTTP
 * server on 127.0.0.1 that the example and the tests start in-process. It answers from the routes
 * its caller gives (method and path to status and JSON; several answers for one route are given in
 * turn and the last one repeats), answers a write that no route names with the body it got, and
 * anything else with 404 and an ApiError JSON. Each request is recorded.
 */
package ai.fennorel.guardian.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CloudStandIn : Closeable {

    data class Answer(val status: Int, val json: String)

    data class Request(
        val method: String,
        val path: String,
        val query: String?,
        val headers: Map<String, String>,
        val body: String,
    )

    private val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, MutableList<Answer>>()

    /** Every request in the order it arrived. */
    val requests = CopyOnWriteArrayList<Request>()

    /** The base URL to give the SDK (the fennorel.baseUrl system property), ending with "/". */
    val baseUrl: String get() = server.url("/").toString()

    /** Answers method and path (no leading "/", no query) with these answers in turn. */
    fun route(method: String, path: String, vararg answers: Answer): CloudStandIn {
        routes["$method ${path.trim('/')}"] = answers.toMutableList()
        return this
    }

    fun route(method: String, path: String, json: String, status: Int = 200): CloudStandIn =
        route(method, path, Answer(status, json))

    fun start(): CloudStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** The last request for method and path, or null. */
    fun last(method: String, path: String): Request? =
        requests.lastOrNull { it.method == method && it.path == path.trim('/') }

    override fun close() = server.shutdown()

    private fun answer(recorded: RecordedRequest): MockResponse {
        val url = recorded.requestUrl!!
        val path = url.encodedPath.trim('/')
        val body = recorded.body.readUtf8()
        val method = recorded.method ?: "GET"
        requests += Request(method, path, url.query, recorded.headers.toMap(), body)

        val answers = routes["$method $path"]
        val answer = when {
            answers != null -> synchronized(answers) {
                if (answers.size > 1) answers.removeAt(0) else answers.first()
            }
            method != "GET" -> Answer(200, body)
            else -> Answer(404, """{"code":"404","message":"No route for $method /$path"}""")
        }
        return MockResponse()
            .setResponseCode(answer.status)
            .setHeader("Content-Type", "application/json")
            .setBody(answer.json)
    }
}
