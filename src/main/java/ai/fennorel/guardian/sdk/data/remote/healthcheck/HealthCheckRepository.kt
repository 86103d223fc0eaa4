/*
 * Sends a GET ping through an injected HttpClient and reports the outcome as a Flow of DataState.
 * A response code in success yields a success state carrying Unit. Any other code is thrown as
 * HttpException, and the catch operator turns that exception, or any other thrown in the flow,
 * into an error state.
 */
package ai.fennorel.guardian.sdk.data.remote.healthcheck

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

internal class HealthCheckRepository {
    /**
     * Resolved from the injector on first use, so an HttpClient must be registered before the ping
     * flow is first collected.
     */
    private val httpClient: HttpClient by lazy { InjectorImpl.get<HttpClient>(HttpClient::class.java.name) }

    fun ping(): Flow<DataState<Unit>> {
        return flow {
            val httpRequest = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.PING.endpoint,
                name = Endpoints.Atlas.PING.name
            )

            // Because the flow is cold, the request only runs when a collector subscribes, and it
            // runs again for each new collection.
            val response = httpClient.suspendExecuteRequest(httpRequest)

            // Lazy, so Gson is fetched from the injector only when a body looks like JSON.
            val gson: Gson by lazy { InjectorImpl.get<Gson>(Gson::class.java.name) }

            if (response.code in success) {
                // Only bodies that look like a JSON object or array are handed to Gson
                val result = if (response.body.isEmpty())
                    Unit
                else if (response.body.matches("""^\s*(\{.*\}|\[.*\])\s*$""".toRegex(RegexOption.DOT_MATCHES_ALL)))
                    gson.fromJson<Any>(response.body, object : TypeToken<Unit>() {}.type) as Unit
                else
                    Unit

                emit(DataState.success(result))

            } else throw HttpException(response)
        }.catch { emit(DataState.error(it)) }
    }
}
