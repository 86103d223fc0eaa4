package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.State
import ai.fennorel.guardian.sdk.data.entity.TimeZone
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.koin.core.context.GlobalContext

/**
 * Each method returns a cold flow, so no request is sent until it is collected, and every
 * collection sends a new one. Each run emits one DataState, either success or error.
 */
class SecurityRepository {

    /**
     * Retrieves the list of states that belong to the given space.
     *
     * Executes the [Endpoints.Atlas.USA_STATES] endpoint with the space id as argument.
     *
     * @param spaceId Unique identifier of the target space where states should be returned
     *
     * @see State
     * @see Endpoints.Atlas.USA_STATES
     */
    fun getUsaStates(
        spaceId: String,
    ): Flow<DataState<List<State>>> = flow<DataState<List<State>>> {
        val atlasRequest = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Atlas.USA_STATES.endpoint,
            operationIdentifier = Endpoints.Atlas.USA_STATES.name,
            arguments = listOf(
                "space_id" to spaceId
            )
        )
        val response = httpClient.suspendExecuteRequest(atlasRequest)
        // Gson is fetched from the Koin global context only on first use, which is the JSON branch
        // below.
        val gson: Gson by lazy { GlobalContext.get().get<Gson>() }
        if (response.code in success) {
            // An empty or non-JSON body yields Unit, as the generic parser does
            val list: List<State> =
                if (response.body.isEmpty())
                    Unit as List<State>
                else if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$")))
                    // The TypeToken keeps the element type, so Gson builds State objects rather
                    // than generic maps.
                    gson.fromJson<Any?>(response.body, object : TypeToken<List<State>>() {}.type) as List<State>
                else
                    Unit as List<State>
            emit(DataState.success(list))
        } else {
            // The catch below turns this, and any other exception from the block, into
            // DataState.error, so collectors receive an error state rather than an exception.
            throw HttpException(response)
        }
    }.catch { emit(DataState.error(it)) }

    /**
     * Retrieves the list of timezones that belong to the given space.
     *
     * Executes the [Endpoints.Atlas.USA_TIME_ZONES] endpoint with the space id as argument.
     *
     * @param spaceId Unique identifier of the target space where timezones should be returned
     *
     * @see TimeZone
     * @see Endpoints.Atlas.USA_TIME_ZONES
     */
    fun getUsaTimeZones(
        spaceId: String,
    ): Flow<DataState<List<TimeZone>>> = flow<DataState<List<TimeZone>>> {
        val atlasRequest = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Atlas.USA_TIME_ZONES.endpoint,
            operationIdentifier = Endpoints.Atlas.USA_TIME_ZONES.name,
            arguments = listOf(
                "space_id" to spaceId
            )
        )
        val response = httpClient.suspendExecuteRequest(atlasRequest)
        // Same lazy Koin lookup as in getUsaStates; Gson is fetched only when a JSON body is
        // parsed.
        val gson: Gson by lazy { GlobalContext.get().get<Gson>() }
        if (response.code in success) {
            // An empty or non-JSON body yields Unit, as the generic parser does
            val list: List<TimeZone> =
                if (response.body.isEmpty())
                    Unit as List<TimeZone>
                else if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$")))
                    gson.fromJson<Any?>(response.body, object : TypeToken<List<TimeZone>>() {}.type) as List<TimeZone>
                else
                    Unit as List<TimeZone>
            emit(DataState.success(list))
        } else {
            // The catch below emits this as DataState.error.
            throw HttpException(response)
        }
    }.catch { emit(DataState.error(it)) }
}
