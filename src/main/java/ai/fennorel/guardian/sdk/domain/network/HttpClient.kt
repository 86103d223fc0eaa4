/*
 * Sends the SDK's HTTP requests with HttpURLConnection on the calling thread and hands each result
 * to a callback, or through suspendExecuteRequest to a suspended caller. A request passes a
 * connectivity check, then endpoint formatting (path substitution plus a plain or OData query
 * string), headers, JSON body, request log, response read, response log and dispatch by status
 * code. A 401 starts a token refresh; while isRefreshingToken is set, new requests and the refused
 * one wait in requestQueue and are later replayed with the new token or answered with 401. The
 * local token flow mirrors the user service's token through a collector started in init, and a
 * refresh also writes it directly. Failures and latencies are reported to the insight engine.
 */
package ai.fennorel.guardian.sdk.domain.network

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.enums.Environment
import ai.fennorel.guardian.sdk.data.enums.HttpStatusCode
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.services.UserServiceImpl

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.google.gson.Gson

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class HttpClient {
    /**
     * Resolved from the injector on first use, so Gson must be registered before the first request
     * that has a body.
     */
    private val gson: Gson by lazy { InjectorImpl.get(Gson::class.java.name) }
    /**
     * Resolved on first use by isInternetAvailable, the first step of every executeRequest, so the
     * Context must be registered before any request.
     */
    private val context: Context by lazy { InjectorImpl.get(Context::class.java.name) }
    /**
     * Seeded with the user service's current token so the very first request can carry it before
     * the init collector has run; an empty value means no Authorization header is sent.
     */
    internal val token = MutableStateFlow((FennoRel.userServices as UserServiceImpl).token.value)
    /**
     * The user service's flag, read when a refresh starts, so a later login picks the refresh path.
     */
    private val isThirdPartyLogin get() = (FennoRel.userServices as UserServiceImpl).isThirdPartyLogin


    /**
     * While true, executeRequest queues requests instead of sending them; set by
     * handleUnauthorized and cleared by either refresh outcome.
     */
    private var isRefreshingToken: Boolean = false
    /**
     * True from a successful refresh until the queue has been drained; during that window a 401
     * goes back to the caller instead of starting another refresh, so a replay is refreshed at
     * most once.
     */
    private var isTokenRefreshed: Boolean = false
    /**
     * FIFO of requests waiting for a refresh, each with the callback that must eventually receive
     * its answer.
     */
    private val requestQueue = ConcurrentLinkedQueue<Pair<HttpRequest, (HttpResponse) -> Unit>>()
    /**
     * Built once at construction, so ids set later in the data source are not picked up; a missing
     * id is sent as an empty header value.
     */
    private var commonHeaders: Map<String, String> = hashMapOf(
        "Content-Type" to "application/json",
        "client-id" to (FennoRel.dataSource.getClientId() ?: ""),
        "partner-id" to (FennoRel.dataSource.getPartnerId() ?: "")
    )

    /**
     * Chosen once at construction; endpoints are appended directly, so each base URL ends with
     * "/". The system property fennorel.baseUrl, when set, points the SDK at another server.
     */
    private val baseUrl: String = System.getProperty("fennorel.baseUrl") ?: when (FennoRel.environment) {
        Environment.DEV -> "https://dev.service.example/"
        Environment.STAGING -> "https://staging.service.example/"
        else -> FennoRel.region.baseUrl
    }

    private val scope by lazy { CoroutineScope(Dispatchers.IO) }

    init {
        // Keep the local token in sync with the user service's token
        scope.launch(Dispatchers.IO) {
            (FennoRel.userServices as UserServiceImpl).token.collectLatest {
                // tryEmit on a MutableStateFlow always succeeds, replacing the value; with
                // collectLatest only the newest token matters.
                token.tryEmit(it)
            }
        }
    }


    /**
     * Network I/O runs on the calling thread, so callers must stay off the main thread. The
     * callback runs before this returns, except when the request is queued; an IOException other
     * than UnknownHostException propagates to the caller.
     */
    internal fun executeRequest(request: HttpRequest, callback: (HttpResponse) -> Unit) {
        // No connection is opened offline; the caller gets the same 504 as for an unknown host.
        if (!isInternetAvailable()) {
            callback(unreachable())
            return
        }

        // Requests made while the token is being refreshed run once the refresh completes
        if (isRefreshingToken) {
            // The callback is deferred until executeQueuedRequests replays the request or
            // clearQueuedRequests answers it with 401.
            requestQueue.add(Pair(request, callback))
            return
        }

        try {
            // For example "users/{id}" with paths [("id", "42")] and no queries becomes
            // "users/42?".
            val endpoint = formattedEndpoint(request.endpoint, request)
            val url = URL("$baseUrl$endpoint")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = request.method.name
            // Headers are set in this order and setRequestProperty replaces an existing key, so a
            // later setter wins on a clash.
            setCommonHeaders(connection)
            setCustomHeaders(connection)
            setAuthorizationHeader(connection)
            val body = request.body?.let { gson.toJson(it) }
            // Logged before the body is sent, because HttpURLConnection refuses to list request
            // properties once connected.
            logRequest(connection, body)
            sendRequestBody(connection, body)
            // Reading the status code performs the exchange, so the body must already be written.
            val responseCode = connection.responseCode
            val responseBody = getResponseBody(connection, responseCode, request)
            logResponse(connection, responseBody, request)
            handleResponseCode(responseCode, responseBody, request, callback)

        } catch (_: UnknownHostException) {
            callback(unreachable())
        }
    }

    /** The answer when the server cannot be reached, offline or not. */
    private fun unreachable() = HttpResponse(
        HttpStatusCode.GATEWAY_TIMEOUT.code,
        "Unable to connect to server at the moment. Please try again later."
    )

    private fun setCommonHeaders(connection: HttpURLConnection) {
        commonHeaders.forEach { (key, value) ->
            connection.setRequestProperty(key, value)
        }
    }

    private fun setCustomHeaders(connection: HttpURLConnection) {
        // A fresh id per call, so a replayed request gets a different id from its first attempt.
        connection.setRequestProperty("x-request-id", UUID.randomUUID().toString())
        connection.setRequestProperty("x-session-id", FennoRel.sessionId)
        connection.setRequestProperty("Accept-Version", "v3")
    }

    private fun setAuthorizationHeader(connection: HttpURLConnection) {
        // Read at send time, so replays after a refresh pick up the value emitted by refreshToken.
        if (token.value.isNotEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer ${token.value}")
        }
    }

    private fun sendRequestBody(connection: HttpURLConnection, body: String?) {
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // use closes the stream after writing; toByteArray encodes as UTF-8.
            connection.outputStream.use { os ->
                os.write(it.toByteArray())
            }
        }
    }

    private fun getResponseBody(
        connection: HttpURLConnection,
        responseCode: Int,
        request: HttpRequest
    ): String {
        // Success codes read the normal stream; any other code is first reported as API_FAILURE
        // with the lowercased method and request name.
        val inputStream = if (responseCode in success) {
            connection.inputStream
        } else {
            val method = request.method.name.lowercase()
            val endpoint = request.name.lowercase()
            FennoRel.insightEngine.track(
                API_FAILURE, mutableMapOf(
                    "method" to method,
                    "endpoint" to endpoint,
                )
            )
            connection.errorStream
        }
        // An error answer without a body has no error stream; it reads as an empty body.
        return inputStream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    private fun handleResponseCode(
        responseCode: Int,
        responseBody: String, request: HttpRequest, callback: (HttpResponse) -> Unit
    ) {
        when (responseCode) {
            in success -> {
                callback(HttpResponse(responseCode, responseBody))
            }

            // No callback is invoked here; the caller's callback runs when the queued request is
            // replayed after the refresh. A replay refused again gets the 401 instead of another
            // refresh.
            HttpStatusCode.UNAUTHORIZED.code -> {
                // Outside the post-refresh window this 401 triggers a refresh; inside it, the
                // caller receives the 401 directly.
                if (isTokenRefreshed) callback(HttpResponse(responseCode, responseBody))
                else handleUnauthorized(request, callback)
            }

            else -> {
                callback(HttpResponse(responseCode, responseBody))
            }
        }

    }


    /**
     * The first 401 raises both flags and starts the refresh; any 401 arriving while one is in
     * progress just joins the queue behind it.
     */
    private fun handleUnauthorized(request: HttpRequest, callback: (HttpResponse) -> Unit) {
        if (!isRefreshingToken) {
            // Set before refreshToken so that requests entering executeRequest during the refresh
            // are queued rather than sent with the old token.
            isRefreshingToken = true
            isTokenRefreshed = false
            requestQueue.add(Pair(request, callback))
            refreshToken()
        } else {
            requestQueue.add(Pair(request, callback))
        }
    }

    /**
     * Resumes only when the callback fires.
     */
    suspend fun suspendExecuteRequest(request: HttpRequest): HttpResponse {
        // The request runs inside the suspension, blocking the coroutine's thread; cancelling the
        // coroutine does not stop a request already under way.
        return suspendCancellableCoroutine { continuation ->
            executeRequest(request) { response ->
                continuation.resume(response)
            }
        }
    }

    /**
     * The third-party branch calls the listener's updateToken() on the current thread and replays
     * the queue immediately; the other branch replays from the setIdToken callback or answers the
     * queue with the 401 on error.
     */
    internal fun refreshToken() {
        if (isThirdPartyLogin.value) {
            if ((FennoRel.userServices as UserServiceImpl).refreshTokenListener == null) {
                throw IllegalStateException("RefreshTokenListener should be set when the login with token.")
            }
            // A null from the listener becomes an empty token, so replays then go out without an
            // Authorization header.
            val newToken: String = (FennoRel.userServices as UserServiceImpl).refreshTokenListener?.updateToken() ?: ""
            FennoRel.userServices.login(newToken)
            // The replays below must carry the new token, so it is not left to the collector in init.
            token.tryEmit(newToken)
            // Set before draining so a replay that is refused again returns its 401 instead of
            // looping into another refresh.
            isTokenRefreshed = true
            isRefreshingToken = false
            executeQueuedRequests()
        } else {
            (FennoRel.userServices as UserServiceImpl).setIdToken(onSuccess = {
                token.tryEmit((FennoRel.userServices as UserServiceImpl).token.value)
                isTokenRefreshed = true
                isRefreshingToken = false
                executeQueuedRequests()
            }, onError = {
                isTokenRefreshed = false
                isRefreshingToken = false
                clearQueuedRequests()
            })
        }
    }

    /**
     * Each replay runs synchronously through executeRequest, in queue order, until the queue is
     * empty.
     */
    private fun executeQueuedRequests() {
        while (requestQueue.peek() != null) {
            requestQueue.poll()?.let { (queuedRequest, callback) ->
                // A replay that cannot reach the server answers its caller and the drain goes on.
                try {
                    executeRequest(queuedRequest, callback)
                } catch (_: IOException) {
                    callback(unreachable())
                }
            }
        }
        // Cleared only after the whole queue is drained, so the next independent 401 can start a
        // fresh refresh.
        isTokenRefreshed = false
    }

    private fun clearQueuedRequests() {
        // Each queued caller gets the 401 back, so none is left waiting.
        generateSequence { requestQueue.poll() }.forEach { it.second(HttpResponse(HttpStatusCode.UNAUTHORIZED.code, "")) }
        requestQueue.clear()
    }

    /**
     * Substitutes path placeholders, then appends a query string; with no parameters the result
     * ends in a bare "?".
     */
    private fun formattedEndpoint(endpoint: String, httpRequest: HttpRequest): String {
        var requestEndpoint = endpoint

        if (httpRequest.paths.isNotEmpty()) {
            // replace swaps every occurrence of "{name}", not just the first.
            httpRequest.paths.forEach {
                requestEndpoint =
                    requestEndpoint.replace("{" + it.first + "}", it.second)
            }
        }

        if (httpRequest.supportsOData) {
            val oDataParams = mutableListOf<String>()

            if (httpRequest.queries.isNotEmpty()) {
                // Each triple becomes "field operator value" using the operator's OData form, and
                // the triples are joined with " and ".
                val filter = httpRequest.queries.joinToString(" and ") {
                    "${it.first} ${it.second.oData} ${it.third}"
                }
                oDataParams.add("filter=$filter")
            }

            httpRequest.select?.takeIf { it.isNotEmpty() }?.let {
                oDataParams.add("select=${it.joinToString(",")}")
            }

            httpRequest.orderBy?.takeIf { it.isNotEmpty() }
                ?.let { orderBy ->
                    val orderByClause = orderBy.joinToString(",") { "${it.field} ${it.direction.keyword}" }
                    oDataParams.add("orderby=$orderByClause")
                }

            // With top 10 and skip 20 and nothing else set, the endpoint gets "?top=10&skip=20".
            httpRequest.top?.let { oDataParams.add("top=$it") }

            httpRequest.skip?.let { oDataParams.add("skip=$it") }

            httpRequest.expand?.takeIf { it.isNotEmpty() }?.let {
                oDataParams.add("expand=${it.joinToString(",")}")
            }

            // Parameters keep the order filter, select, orderby, top, skip, expand.
            requestEndpoint = "$requestEndpoint?${oDataParams.joinToString("&")}"
        } else {
            requestEndpoint = "$requestEndpoint?"
            // Plain queries are written as name, symbol, value with no spaces, joined by "&".
            requestEndpoint += httpRequest.queries.joinToString("&") {
                "${it.first}${it.second.symbol}${it.third}"
            }
        }
        return requestEndpoint
    }


    /**
     * Only the first value of each header is logged, and the Authorization value is masked.
     */
    internal fun logRequest(httpConnection: HttpURLConnection, body: String?) {
        var request = "-->${httpConnection.requestMethod} ${httpConnection.url}"

        httpConnection.requestProperties.forEach { (key, value) ->
            request +=
                if (key == "Authorization") {
                    "\n$key:RETRACTED"
                } else {
                    "\n$key:${value.firstOrNull()}"
                }
        }
        body?.let {
            request += "\n$body"
        }

        request += "\n-->END ${httpConnection.requestMethod}"

        Logger.d(request)
    }

    private fun logResponse(httpConnection: HttpURLConnection, body: String?, request: HttpRequest) {
        // Latency from the platform's received/sent timestamps; -1 when unavailable
        val responseTime =
            httpConnection.headerFields["X-Android-Received-Millis"]?.firstOrNull()?.let { received ->
                received.toLong() - (httpConnection.headerFields["X-Android-Sent-Millis"]
                    ?.firstOrNull()?.toLong() ?: -1)
            }

        // A missing received timestamp is reported as -1.
        logLatency(responseTime ?: -1, request)

        // responseCode is cached by the connection, so reading it again makes no second request.
        var responseString = "<--${httpConnection.responseCode} ${httpConnection.url}"

        responseString += "\n$body"

        Logger.d(responseString)
    }

    /**
     * Reported as API_LATENCY with the duration plus the lowercased method and request name, the
     * same keys API_FAILURE uses.
     */
    private fun logLatency(responseTime: Long, request: HttpRequest) {
        val endpoint = request.name.lowercase()
        val method = request.method.name.lowercase()
        FennoRel.insightEngine.track(
            API_LATENCY, mutableMapOf(
                "duration" to responseTime,
                "method" to method,
                "endpoint" to endpoint,
            )
        )
    }

    /**
     * Requires the ACCESS_NETWORK_STATE permission. A network that has only other transports, such
     * as Bluetooth, counts as offline and the request is answered with 504.
     */
    private fun isInternetAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

}

/**
 * Event names passed to the insight engine for failed responses and for latency.
 */
private const val API_FAILURE = "api_failure"
private const val API_LATENCY = "api_latency"
