package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.entity.SecurityDevice
import ai.fennorel.guardian.sdk.data.entity.SecurityPhoneNumber
import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import ai.fennorel.guardian.sdk.data.entity.State
import ai.fennorel.guardian.sdk.data.entity.TimeZone
import ai.fennorel.guardian.sdk.data.entity.request.DeleteRespondingPartiesRequest
import ai.fennorel.guardian.sdk.data.entity.request.DeleteSecurityScheduleRequest
import ai.fennorel.guardian.sdk.data.entity.request.NvrRespondingPartiesRequest
import ai.fennorel.guardian.sdk.data.entity.request.NvrSecurityProfileRequest
import ai.fennorel.guardian.sdk.data.entity.request.SecurityDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SecurityProfileRequest
import ai.fennorel.guardian.sdk.data.entity.request.TestModeRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateExitDelayRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateSecurityScheduleRequest
import ai.fennorel.guardian.sdk.data.entity.response.NvrRespondingPartiesResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLiveAlarmResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLogResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityScheduleResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.Logger
import ai.fennorel.guardian.sdk.domain.extension.handleException
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Repository for security functionality.
 *
 * Each method returns a cold flow: the request is sent only when the flow is collected, again on
 * every collection, and it emits one DataState.
 */
class SecurityRepository {

    /**
     * Resolved lazily on first use, not when the repository is built.
     */
    private val httpClient: HttpClient by inject()

    fun createProfile(
        spaceId: String,
        request: SecurityProfileRequest
    ): Flow<DataState<Unit>>  = flow {
        // Resolved inside the flow builder, so this happens on each collection.
        val gson: Gson by inject()

        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.SECURITY_PROFILE.endpoint,
                name = Endpoints.Atlas.SECURITY_PROFILE.name,
                body = request,
                paths = listOf("space_id" to spaceId)
            )
        )
        // Non-success codes throw instead of emitting, so they reach the catch below.
        if (response.code !in success)
            throw HttpException(response)

        // A successful response with an empty body still counts as success, and nothing is parsed.
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit))
        } else {
            // Only bodies that look like a JSON object or array are parsed
            if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL))) {
                // Bodies with line breaks never get here, because "." in the pattern stops at
                // them. They take the else branch.
                val type = object : TypeToken<Unit>() {}.type
                val obj: Unit = gson.fromJson(response.body, type)
                emit(DataState.success(obj))
            } else {
                emit(DataState.success(Unit))
            }
        }
    }.catch {
        // Request failures, HttpException from the status check and Gson parse errors all end up
        // here.
        emitCreateProfileError(it)
    }

    fun getProfile(
            spaceId: String
    ): Flow<DataState<SecurityProfileResponse>>  = flow {
        val gson: Gson by inject()

        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.SECURITY_PROFILE.endpoint,
                name = Endpoints.Atlas.SECURITY_PROFILE.name,
                paths = listOf("space_id" to spaceId)
            )
        )

        // Same status rule as createProfile: failures go to the catch.
        if (response.code !in success)
            throw HttpException(response)

        if (response.body.isEmpty()) {
            emit(DataState.success(Unit as SecurityProfileResponse))
        } else {
            // Only bodies that look like a JSON object or array are parsed
            if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL))) {
                val type = object : TypeToken<SecurityProfileResponse>() {}.type
                val obj: SecurityProfileResponse = gson.fromJson(response.body, type)
                emit(DataState.success(obj))
            } else {
                emit(DataState.success(Unit as SecurityProfileResponse))
            }
        }
    }.catch {
        emitGetProfileError(it)
    }

    // Sends the profile update for a space and emits the parsed response.
    fun updateProfile(spaceId: String, request: SecurityProfileRequest): Flow<DataState<SecurityProfileResponse>> = flow {
        httpClient.suspendExecuteRequest(
            HttpRequest(
                HttpMethod.PATCH,
                Endpoints.Atlas.SECURITY_PROFILE.endpoint,
                Endpoints.Atlas.SECURITY_PROFILE.name,
                request,
                listOf("space_id" to spaceId)
            )
        ).parse<SecurityProfileResponse> {
            emit(DataState.success(it))
        }
    }.catch {
        // Failures from the request or from parsing are logged and emitted as a state, so
        // collectors get a value instead of an exception. Errors thrown by the collector itself
        // are not caught here.
        Logger.e(it)
        updateProfileError(it)
    }

    // Replaces the security devices of a space and emits the parsed device list.
    fun updateDevices(spaceId: String, request: SecurityDeviceRequest): Flow<DataState<List<SecurityDevice>>> = flow {
        httpClient.suspendExecuteRequest(
            HttpRequest(
                HttpMethod.PUT,
                Endpoints.Atlas.SECURITY_DEVICES.endpoint,
                Endpoints.Atlas.SECURITY_DEVICES.name,
                request,
                listOf("space_id" to spaceId)
            )
        ).parse<List<SecurityDevice>> {
            emit(DataState.success(it))
        }
    }.catch {
        // Same failure handling as in updateProfile.
        Logger.e(it)
        emit(DataState.error(it))
    }

    /**
     * spaceId is not sent: the OTP path has no space_id. Anything thrown upstream, parse failures
     * included, is emitted as DataState.error; exceptions raised inside the collector are not
     * caught.
     */
    fun sendOtp(spaceId: String, request: SecurityPhoneNumber): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.SECURITY_SEND_OTP.endpoint,
                name = Endpoints.Atlas.SECURITY_SEND_OTP.name,
                body = request,
                paths = listOf("space_id" to spaceId)
            )
        )
        // A non-success status throws before the body is read; the catch below turns it into
        // DataState.error, so collectors never see the exception.
        if (response.code !in success) throw HttpException(response)
        val gson = Gson()
        val rawBody = response.body
        // Only bodies that look like a JSON object or array are parsed
        val data: Unit = if (rawBody.isEmpty()) {
            Unit
        } else if (rawBody.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL))) {
            gson.fromJson<Unit>(rawBody, object : TypeToken<Unit>() {}.type) as Unit
        } else {
            Unit
        }
        emit(DataState.success(data))
    }.catch { emit(DataState.error(it)) }

    /**
     * Same status check and body handling as sendOtp, against SECURITY_TEST_MODE.
     */
    fun enableTestMode(spaceId: String, request: TestModeRequest): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.SECURITY_TEST_MODE.endpoint,
                name = Endpoints.Atlas.SECURITY_TEST_MODE.name,
                body = request,
                paths = listOf("space_id" to spaceId)
            )
        )
        if (response.code !in success) throw HttpException(response)
        val gson = Gson()
        val rawBody = response.body
        // Only bodies that look like a JSON object or array are parsed
        val data: Unit = if (rawBody.isEmpty()) {
            Unit
        } else if (rawBody.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL))) {
            gson.fromJson<Unit>(rawBody, object : TypeToken<Unit>() {}.type) as Unit
        } else {
            Unit
        }
        emit(DataState.success(data))
    }.catch { emitEnableTestModeError(it) }

    /**
     * Arm the alarm system
     * @param spaceId Unique identifier for the space where the alarm is installed
     * @return flow emitting a success state once the arm request succeeds
     */
    fun armSystem(spaceId: String): Flow<DataState<Unit>> {
        // The flow is cold: no request is sent until it is collected, and each new collection
        // sends another POST.
        return flow {
            // The space id fills the path's space_id placeholder; there is no request body.
            val request = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.SECURITY_ARM.endpoint,
                name = Endpoints.Atlas.SECURITY_ARM.name,
                paths = listOf("space_id" to spaceId),
            )
            val response = httpClient.suspendExecuteRequest(request)
            emitParsedResponse(response)
        }.catch {
            // Only exceptions thrown inside the flow block reach this handler, such as client
            // failures or a non-success status. Exceptions thrown by the collector are not caught
            // here.
            emitArmSystemError(it)
        }
    }

    /**
     * Disarm the alarm system
     * @param spaceId Unique identifier for the space where the alarm is installed
     * @return flow emitting a success state once the disarm request succeeds
     */
    fun disarmSystem(spaceId: String): Flow<DataState<Unit>> {
        // This works like armSystem and differs only in its endpoint and error handler.
        return flow {
            val request = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.SECURITY_DISARM.endpoint,
                name = Endpoints.Atlas.SECURITY_DISARM.name,
                paths = listOf("space_id" to spaceId),
            )
            val response = httpClient.suspendExecuteRequest(request)
            emitParsedResponse(response)
        }.catch {
            emitDisarmSystemError(it)
        }
    }

    // Parses the response body as Unit and emits it as a success state;
    // a non-success status code raises an HttpException.
    private suspend fun FlowCollector<DataState<Unit>>.emitParsedResponse(response : HttpResponse){
        response.parse<Unit> { emit(DataState.success(it)) }
    }

    fun updateSettings(
        spaceId: String,
        request: SecurityProfileRequest
    ): Flow<DataState<SecurityProfileResponse>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.PATCH,
                endpoint = Endpoints.Atlas.SECURITY_SETTINGS.endpoint,
                name = Endpoints.Atlas.SECURITY_SETTINGS.name,
                body = request,
                paths = listOf("space_id" to spaceId)
            )
        )
        // parse throws HttpException on a non-success status and decodes a JSON body
        emit(DataState.success(response.parse<SecurityProfileResponse>()))
    }.catch {
        // Any exception from the request or from parsing ends up here and is emitted as an error
        // value, so collectors get no throw from upstream; exceptions raised inside the collector
        // are not caught.
        updateSettingsError(it)
    }

    fun acknowledgeAlarm(
        spaceId: String,
        eventId: String
    ): Flow<DataState<Unit>> = flow {
        val response = httpClient.suspendExecuteRequest(
            request = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Apollo.SECURITY_ACKNOWLEDGE.endpoint,
                name = Endpoints.Apollo.SECURITY_ACKNOWLEDGE.name,
                paths = listOf("space_id" to spaceId, "event_id" to eventId)
            )
        )
        // Parsed as Unit, so a success carries no payload.
        emit(DataState.success(response.parse<Unit>()))
    }.catch {
        emitAcknowledgeAlarmError(it)
    }

    /**
     * Sends a help request for the specified space.
     *
     * @param spaceId The space identifier.
     * @return A flow emitting DataState with Unit on success or error on failure.
     */
    fun sendHelp(spaceId: String): Flow<DataState<Unit>> = flow {
        val request = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Apollo.SECURITY_SEND_HELP.endpoint,
            name = Endpoints.Apollo.SECURITY_SEND_HELP.name,
            paths = listOf("space_id" to spaceId)
        )
        // Any failure thrown by the call itself reaches the catch below as it is.
        val response = httpClient.suspendExecuteRequest(request)
        val gson: Gson by inject()
        // Non-2xx codes throw before the body is read, so the catch below reports them from the
        // error payload instead of parsing it here.
        if (response.code !in success) throw HttpException(response)
        val body = response.body
        when {
            body.isEmpty() -> emit(DataState.success(Unit))
            // Only a body that starts with { or [ and ends with } or ], ignoring outer whitespace,
            // goes to Gson. Because . does not match line breaks here, a body spanning several
            // lines falls through to the else branch.
            body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL)) -> {
                // A null from Gson becomes a NullPointerException here, so it surfaces as an
                // error rather than as a null success.
                val domain = gson.fromJson<Unit>(body, object : TypeToken<Unit>() {}.type)
                    ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Unit")
                emit(DataState.success(domain))
            }
            else -> emit(DataState.success(Unit))
        }
    }.catch { throwable ->
        // This catch sees only failures from upstream in this flow. It emits a single error state
        // and the flow then completes. Errors thrown by the collector are not caught here.
        emit(DataState.error(throwable))
    }

    /**
     * Fetches the live security alarm state for the specified space.
     *
     * @param spaceId The space identifier.
     * @return A flow emitting DataState with SecurityLiveAlarmResponse on success or error on failure.
     */
    fun getLiveAlarm(spaceId: String): Flow<DataState<SecurityLiveAlarmResponse>> = flow {
        val request = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Apollo.SECURITY_LIVE_ALARM.endpoint,
            name = Endpoints.Apollo.SECURITY_LIVE_ALARM.name,
            paths = listOf("space_id" to spaceId)
        )
        val response = httpClient.suspendExecuteRequest(request)
        val gson: Gson by inject()
        if (response.code !in success) throw HttpException(response)
        val body = response.body
        when {
            // A body that is not JSON is treated as Unit, which is not a SecurityLiveAlarmResponse
            body.isEmpty() -> emit(DataState.success(Unit as SecurityLiveAlarmResponse))
            body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL)) -> {
                // A null parse result is turned into an exception and reported as an error.
                val domain = gson.fromJson<SecurityLiveAlarmResponse>(
                    body,
                    object : TypeToken<SecurityLiveAlarmResponse>() {}.type
                ) ?: throw NullPointerException(
                    "null cannot be cast to non-null type ai.fennorel.guardian.sdk.data.entity.response.SecurityLiveAlarmResponse"
                )
                emit(DataState.success(domain))
            }
            else -> emit(DataState.success(Unit as SecurityLiveAlarmResponse))
        }
    }.catch { throwable ->
        emitLiveAlarmError(throwable)
    }

    /**
     * Fetches security logs for a space within the given time range.
     *
     * @param spaceId The space identifier.
     * @param from Start of the time range.
     * @param to End of the time range.
     * @param skip Number of records to skip.
     * @return Flow emitting DataState containing the page or error.
     */
    fun getLogs(
        spaceId: String,
        from: Long,
        to: Long,
        skip: Long
    ): Flow<DataState<SecurityLogResponse>> = flow {
        // Every value is sent as a decimal string. For example, from = 1000, to = 2000 and skip =
        // 20 send "1000", "2000" and "20". No check is made that from is at most to.
        emitSecurityLogs(from, to, skip, this@SecurityRepository, spaceId)
    }.catch {
        emitGetLogsError(it)
    }

    /**
     * Fetches one page of at most 100 logs, newest first, created strictly between from and to. skip
     * is the offset, so skip 200 returns the third page.
     */
    private suspend fun FlowCollector<DataState<SecurityLogResponse>>.emitSecurityLogs(
        from: Long,
        to: Long,
        skip: Long,
        repository: SecurityRepository,
        spaceId: String
    ) {
        // Both bounds are exclusive, so a log created exactly at from or to is never returned.
        val queries = mutableListOf(
            Triple(first = "created_at", second = Operand.GT, third = "$from"),
            Triple(first = "created_at", second = Operand.LT, third = "$to"),
            Triple(first = "limit", second = Operand.EQ, third = "100"),
            Triple(first = "sort", second = Operand.EQ, third = "-created_at")
        ).also {
            it.add(Triple("skip", Operand.EQ, "$skip"))
        }

        val response = repository.httpClient.suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Apollo.SECURITY_OPERATIONS.endpoint,
                name = Endpoints.Apollo.SECURITY_OPERATIONS.name,
                paths = listOf(Pair("space_id", spaceId)),
                queries = queries
            )
        )

        // Throws HttpException on a non-success code, otherwise emits the parsed body
        response.parse<SecurityLogResponse> {
            emit(DataState.success(it))
        }
    }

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
            name = Endpoints.Atlas.USA_STATES.name,
            paths = listOf(
                "space_id" to spaceId
            )
        )
        val response = httpClient.suspendExecuteRequest(atlasRequest)
        // Gson is fetched from the injector only on first use, which is the JSON branch
        // below.
        val gson: Gson by inject()
        if (response.code in success) {
            // An empty or non-JSON body yields Unit, as the generic parser does
            val list: List<State> =
                if (response.body.isEmpty())
                    Unit as List<State>
                else if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL)))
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
            name = Endpoints.Atlas.USA_TIME_ZONES.name,
            paths = listOf(
                "space_id" to spaceId
            )
        )
        val response = httpClient.suspendExecuteRequest(atlasRequest)
        // Same lazy injector lookup as in getUsaStates; Gson is fetched only when a JSON body is
        // parsed.
        val gson: Gson by inject()
        if (response.code in success) {
            // An empty or non-JSON body yields Unit, as the generic parser does
            val list: List<TimeZone> =
                if (response.body.isEmpty())
                    Unit as List<TimeZone>
                else if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL)))
                    gson.fromJson<Any?>(response.body, object : TypeToken<List<TimeZone>>() {}.type) as List<TimeZone>
                else
                    Unit as List<TimeZone>
            emit(DataState.success(list))
        } else {
            // The catch below emits this as DataState.error.
            throw HttpException(response)
        }
    }.catch { emit(DataState.error(it)) }

    fun getTimeZone(
        spaceId: String, latitude: String, longitude: String, timeStamp: String
    ): Flow<DataState<TimeZone>> = flow {
        // Coordinates and timestamp are equality filters in the where clause; the space id is a
        // path value.
        val httpRequest = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Atlas.TIME_ZONES.endpoint,
            name = Endpoints.Atlas.TIME_ZONES.name,
            paths = listOf(
                "space_id" to spaceId
            ),
            queries = listOf(
                Triple("latitude", Operand.EQ, latitude),
                Triple(
                    "longitude", Operand.EQ, longitude
                ),
                Triple("timestamp", Operand.EQ, timeStamp),
            )
        )
        // Throws HttpException on a non-success status code, otherwise emits the parsed body.
        httpClient.suspendExecuteRequest(httpRequest).parse<TimeZone> {
            emit(DataState.success(it))
        }
    }.catch { emitGetTimeZoneError(it) }

    fun updatePhoneNumber(spaceId: String, request: SecurityPhoneNumber): Flow<DataState<Unit>> =
        flow {
            val httpRequest = HttpRequest(
                method = HttpMethod.PATCH,
                endpoint = Endpoints.Atlas.RESPONDING_PHONE.endpoint,
                name = Endpoints.Atlas.RESPONDING_PHONE.name,
                body = request,
                paths = listOf("space_id" to spaceId)
            )
            // Parsed as Unit, so success carries no body data.
            httpClient.suspendExecuteRequest(httpRequest).parse<Unit> {
                emit(DataState.success(it))
            }
        }.catch { updatePhoneNumberError(it) }

    /**
     * Creates an NVR security profile for the specified space.
     *
     * @param spaceId The ID of the space to create the security profile for.
     * @param request The security profile configuration.
     */
    fun createNvrProfile(
        spaceId: String,
        request: NvrSecurityProfileRequest
    ): Flow<DataState<Unit>> = flow {
        val httpRequest = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.NVR_SECURITY_PROFILE.endpoint,
            name = Endpoints.Atlas.NVR_SECURITY_PROFILE.name,
            body = request,
            paths = listOf(
                "space_id" to spaceId
            )
        )

        val response = httpClient.suspendExecuteRequest(httpRequest)
        // The by inject delegate is lazy, so Gson is resolved only when the JSON branch reads it.
        val gson: Gson by inject()

        // A non-success code throws here, and the .catch below turns it into DataState.error
        // instead of failing the collector.
        if (response.code !in success) {
            throw HttpException(response)
        }

        // Any success code with an empty body counts as success.
        if (response.body.isEmpty()) {
            emit(DataState.success(Unit))
        } else if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL))) {
            // Only bodies that look like a JSON object or array are deserialized
            val type = object : TypeToken<Unit>() {}.type
            // If fromJson returns null, the cast to Unit throws, and .catch reports it as an
            // error.
            val result = gson.fromJson<Unit?>(response.body, type) as Unit
            emit(DataState.success(result))
        } else {
            // Non-JSON text is ignored, and so is a multi-line JSON body, because "." in the regex
            // does not match line breaks.
            emit(DataState.success(Unit))
        }
    }.catch { emitCreateNvrProfileError(it) }

    /**
     * Arms the NVR system for the specified space.
     *
     * @param spaceId The ID of the space to arm.
     */
    fun armNvrSystem(spaceId: String): Flow<DataState<Unit>> = flow {
        // This call sends no body; the space goes only in the space_id path placeholder.
        val httpRequest = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.NVR_SECURITY_ARM.endpoint,
            name = Endpoints.Atlas.NVR_SECURITY_ARM.name,
            paths = listOf(
                "space_id" to spaceId
            )
        )

        val response = httpClient.suspendExecuteRequest(httpRequest)
        val gson: Gson by inject()

        // Responses are handled the same way as in createNvrProfile.
        if (response.code !in success) {
            throw HttpException(response)
        }

        if (response.body.isEmpty()) {
            emit(DataState.success(Unit))
        } else if (response.body.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL))) {
            // Only bodies that look like a JSON object or array are deserialized
            val type = object : TypeToken<Unit>() {}.type
            val result = gson.fromJson<Unit?>(response.body, type) as Unit
            emit(DataState.success(result))
        } else {
            emit(DataState.success(Unit))
        }
    }.catch { emitArmNvrSystemError(it) }

    /**
     * Update NVR security devices configuration
     *
     * @param spaceId The space ID
     * @param request The devices to update
     * @return The updated NVR security devices
     */
    fun updateNvrDevices(spaceId: String, request: SecurityDeviceRequest): Flow<DataState<List<SecurityDevice>>> =
        flow {
            // The PUT runs only when the flow is collected, and runs again on every new
            // collection.
            val response = httpClient.suspendExecuteRequest(
                HttpRequest(
                    HttpMethod.PUT,
                    Endpoints.Atlas.NVR_SECURITY_DEVICES.endpoint,
                    Endpoints.Atlas.NVR_SECURITY_DEVICES.name,
                    request,
                    listOf(Pair("space_id", spaceId)),
                )
            )

            emit(DataState.success(response.parse<List<SecurityDevice>>()))
        }.catch {
            // Failures in the request or in parsing become an error value, so collectors never see
            // the exception. Exceptions thrown by the collector itself are not caught here.
            emit(DataState.error(it))
        }

    /**
     * Disarm NVR security system
     *
     * @param spaceId The space ID
     * @return The success status
     */
    fun disarmNvrSystem(spaceId: String): Flow<DataState<Unit>> =
        flow {
            // No body is sent. The space is identified only by the space_id path placeholder.
            val response = httpClient.suspendExecuteRequest(
                HttpRequest(
                    HttpMethod.POST,
                    Endpoints.Atlas.NVR_SECURITY_DISARM.endpoint,
                    Endpoints.Atlas.NVR_SECURITY_DISARM.name,
                    paths = listOf(Pair("space_id", spaceId)),
                )
            )

            emit(DataState.success(response.parse<Unit>()))
        }.catch {
            emitDisarmNvrSystemError(it)
        }

    fun addNvrRespondingParty(
        spaceId: String,
        request: NvrRespondingPartiesRequest
    ): Flow<DataState<NvrRespondingPartiesResponse>> {
        // The flow is cold, so nothing is sent until it is collected, and each collection sends a
        // new POST. The catch below turns any upstream exception (from getting the client, the
        // call or parse) into one DataState.error. Collectors then receive a value
        // rather than an error. Exceptions thrown by the collector itself still propagate.
        return flow {
            val httpRequest = HttpRequest(
                HttpMethod.POST,
                Endpoints.Atlas.NVR_SECURITY_RESPONDING_PARTIES.endpoint,
                Endpoints.Atlas.NVR_SECURITY_RESPONDING_PARTIES.name,
                request,
                listOf("space_id" to spaceId)
            )

            val response = httpClient.suspendExecuteRequest(httpRequest)
            // parse throws HttpException on a non-success code and decodes JSON bodies
            response.parse<NvrRespondingPartiesResponse> {
                emit(DataState.success(it))
            }
        }.catch { throwable -> emitAddNvrRespondingPartyError(throwable) }
    }

    fun updateNvrExitDelay(
        spaceId: String,
        request: UpdateExitDelayRequest
    ): Flow<DataState<Unit>> {
        // Same pattern as addNvrRespondingParty: one PATCH per collection, with failures emitted
        // as DataState rather than thrown.
        return flow {
            val httpRequest = HttpRequest(
                HttpMethod.PATCH,
                Endpoints.Atlas.NVR_SECURITY_EXIT_DELAY.endpoint,
                Endpoints.Atlas.NVR_SECURITY_EXIT_DELAY.name,
                request,
                listOf("space_id" to spaceId)
            )

            val response = httpClient.suspendExecuteRequest(httpRequest)
            response.parse<Unit> {
                emit(DataState.success(it))
            }
        }.catch { throwable -> throwable.handleException<Unit>().also { emit(it) } }
    }

    /**
     * The request object travels as the DELETE body, while the space fills the path's space_id
     * parameter.
     */
    fun deleteNvrRespondingParty(
        spaceId: String,
        request: DeleteRespondingPartiesRequest
    ): Flow<DataState<Unit>> {
        // Cold flow: the DELETE is sent again on every collection. Request and parse failures
        // reach the collector as DataState.error rather than being thrown.
        return flow {
            val result = httpClient.suspendExecuteRequest(
                HttpRequest(
                    method = HttpMethod.DELETE,
                    endpoint = Endpoints.Atlas.NVR_SECURITY_RESPONDING_PARTIES.endpoint,
                    name = Endpoints.Atlas.NVR_SECURITY_RESPONDING_PARTIES.name,
                    body = request,
                    paths = listOf("space_id" to spaceId)
                )
            )
            // parse throws HttpException for non-success status codes
            result.parse<Unit> {
                emit(DataState.success(it))
            }
        }.catch { error ->
            emitDeleteNvrRespondingPartyError(error)
        }
    }

    /**
     * Both ids fill path placeholders; errors come back wrapped, as in
     * deleteNvrRespondingParty.
     */
    fun getSchedules(spaceId: String, profileId: String): Flow<DataState<List<SecuritySchedule>>> {
        return flow {
            val result = httpClient.suspendExecuteRequest(
                HttpRequest(
                    method = HttpMethod.GET,
                    endpoint = Endpoints.Atlas.SECURITY_SCHEDULES.endpoint,
                    name = Endpoints.Atlas.SECURITY_SCHEDULES.name,
                    paths = listOf(
                        "space_id" to spaceId,
                        "profile_id" to profileId
                    )
                )
            )
            // parse throws HttpException for non-success status codes
            result.parse<SecurityScheduleResponse> {
                // Only the items list reaches the collector; any other field of
                // SecurityScheduleResponse is dropped.
                emit(DataState.success(it.items))
            }
        }.catch { error ->
            emitGetSchedulesError(error)
        }
    }

    /**
     * Posts a new security schedule for the given space and profile and emits the parsed result.
     */
    fun addSchedule(
        spaceId: String,
        profileId: String,
        request: UpdateSecurityScheduleRequest
    ): Flow<DataState<SecuritySchedule>> = flow {
        // The ids fill path placeholders, while the schedule itself is the POST body.
        val httpRequest = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.SECURITY_SCHEDULES.endpoint,
            name = Endpoints.Atlas.SECURITY_SCHEDULES.name,
            body = request,
            paths = listOf(
                "space_id" to spaceId,
                "profile_id" to profileId
            )
        )
        // Exceptions from this request or the parse below are caught after the flow and emitted as
        // DataState.error, so collectors get an error state instead of a thrown exception.
        val response = httpClient.suspendExecuteRequest(httpRequest)

        val responseEntity: SecuritySchedule = response.parse<SecuritySchedule>()

        // Success is emitted only once parsing has completed.
        emit(DataState.success(responseEntity))
    }.catch { emitAddScheduleError(it) }

    fun updateSchedule(
        spaceId: String,
        profileId: String,
        scheduleId: String,
        request: UpdateSecurityScheduleRequest
    ): Flow<DataState<SecuritySchedule>> {
        // Cold flow: the request runs once per collection, not when this method is called. Any
        // exception from the request or from parse becomes a single error emission, so collectors
        // never see success followed by error.
        return flow<DataState<SecuritySchedule>> {
            // The path values are matched to the endpoint's placeholders by these keys, so the key
            // strings must match the endpoint's placeholder names.
            val response = httpClient.suspendExecuteRequest(
                HttpRequest(
                    HttpMethod.PATCH,
                    Endpoints.Atlas.UPDATE_SECURITY_SCHEDULES.endpoint,
                    Endpoints.Atlas.UPDATE_SECURITY_SCHEDULES.name,
                    request,
                    listOf(
                        "space_id" to spaceId,
                        "profile_id" to profileId,
                        "schedule_id" to scheduleId,
                    )
                )
            )

            // Throws HttpException on a non-success status code
            response.parse<SecuritySchedule>().let {
                emit(DataState.success(it))
            }
        }.catch { updateScheduleError(it) }
    }

    fun deleteSchedules(
        spaceId: String,
        profileId: String,
        request: DeleteSecurityScheduleRequest
    ): Flow<DataState<Unit>> {
        // Same shape as updateSchedule. On success this emits Unit, so collectors rely only on
        // success versus error.
        return flow<DataState<Unit>> {
            val response = httpClient.suspendExecuteRequest(
                HttpRequest(
                    HttpMethod.DELETE,
                    Endpoints.Atlas.SECURITY_SCHEDULES.endpoint,
                    Endpoints.Atlas.SECURITY_SCHEDULES.name,
                    request,
                    listOf(
                        "space_id" to spaceId,
                        "profile_id" to profileId,
                    )
                )
            )

            // Throws HttpException on a non-success status code
            response.parse<Unit>().let {
                emit(DataState.success(it))
            }
        }.catch { emitDeleteSchedulesError(it) }
    }

}

/**
 * Converts the throwable into DataState.error so the flow stays a value stream.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitCreateProfileError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}

/**
 * Emits the error state of the get profile flow.
 **/
internal suspend fun FlowCollector<DataState<SecurityProfileResponse>>.emitGetProfileError(throwable: Throwable) {
    // The throwable is emitted as an error state and is not rethrown here.
    emit(DataState.error(throwable))
}

/**
 * Reports the failure as an error state on this flow instead of rethrowing it.
 */
internal suspend inline fun FlowCollector<DataState<SecurityProfileResponse>>.updateProfileError(throwable: Throwable) {
    emit(DataState.error(throwable))
}

@JvmSynthetic
private suspend fun FlowCollector<DataState<Unit>>.emitEnableTestModeError(throwable: Throwable) {
    emit(DataState.error(throwable))
}

/**
 * Emits exactly one error state per call and then returns normally.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitArmSystemError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}

/**
 * Must run in the collector's own coroutine, as Flow requires for every emit.
 */
@JvmSynthetic
private suspend fun FlowCollector<DataState<Unit>>.emitDisarmSystemError(throwable: Throwable) {
    emit(DataState.error(throwable))
}

/**
 * Reports the failure as an error state on this flow instead of rethrowing it.
 */
internal suspend inline fun  FlowCollector<DataState<SecurityProfileResponse>>.updateSettingsError(throwable: Throwable) {
    emit(DataState.error(throwable))
}

/**
 * Delivers the failure as a DataState error value instead of rethrowing.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitAcknowledgeAlarmError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}

/**
 * Failures share the SecurityLiveAlarmResponse stream with successes, as an error state.
 */
@JvmSynthetic
private suspend fun FlowCollector<DataState<SecurityLiveAlarmResponse>>.emitLiveAlarmError(
    throwable: Throwable
) {
    emit(DataState.error(throwable))
}

/**
 * Emits the error state of the get logs flow.
 **/
internal suspend fun FlowCollector<DataState<SecurityLogResponse>>.emitGetLogsError(throwable: Throwable) {
    // The throwable becomes an error state for the collector and is not rethrown here.
    emit(DataState.error(throwable))
}

/**
 * Emits the error state of the get time zone flow.
 **/
internal suspend fun FlowCollector<DataState<TimeZone>>.emitGetTimeZoneError(throwable: Throwable) {
    // The throwable is emitted as an error state and is not rethrown here.
    emit(DataState.error(throwable))
}

/**
 * Reports the failure as an error state on this flow instead of rethrowing it.
 */
internal suspend inline fun FlowCollector<DataState<Unit>>.updatePhoneNumberError(throwable: Throwable) {
    emit(DataState.error(throwable))
}

/**
 * Suspends until the collector has taken the error state, like any emit.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitCreateNvrProfileError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}

/**
 * Wraps any throwable, including cancellation, into one error emission to collectors.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitArmNvrSystemError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}

/**
 * Reports a failed disarm as an error state instead of rethrowing it.
 */
@JvmSynthetic
private suspend fun FlowCollector<DataState<Unit>>.emitDisarmNvrSystemError(throwable: Throwable) {
    emit(DataState.error(throwable))
}

/**
 * Call from the flow's own coroutine; emitting from another context breaks Flow rules.
 */
internal suspend fun FlowCollector<DataState<NvrRespondingPartiesResponse>>.emitAddNvrRespondingPartyError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}

/**
 * The throwable passes unchanged into the error state emitted to collectors.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitDeleteNvrRespondingPartyError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}

/**
 * Emits the error state of the get schedules flow.
 **/
internal suspend fun FlowCollector<DataState<List<SecuritySchedule>>>.emitGetSchedulesError(throwable: Throwable) {
    // The throwable becomes an error state for the collector and is not rethrown here.
    emit(DataState.error(throwable))
}

/**
 * Collectors receive the throwable inside the error state; nothing is thrown.
 */
internal suspend fun FlowCollector<DataState<SecuritySchedule>>.emitAddScheduleError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}

/**
 * Reports the failure as an error state on this flow instead of rethrowing it.
 */
internal suspend inline fun FlowCollector<DataState<SecuritySchedule>>.updateScheduleError(throwable: Throwable) {
    emit(DataState.error(throwable))
}

/**
 * Turns a failure into an error state, so collectors receive it as a value.
 */
@JvmSynthetic
private suspend fun FlowCollector<DataState<Unit>>.emitDeleteSchedulesError(throwable: Throwable) {
    emit(DataState.error(throwable))
}

