/*
 * Exposes the security feature through callback methods, each of which forwards to one
 * SecurityRepository call and relays its results. Every method takes the flow that the repository
 * returns and inspects each emitted item. It passes a non-null data value to onSuccess and a
 * non-null error to onError, and it starts collection in a fresh scope on the IO dispatcher. Calls
 * return immediately and results arrive later on an IO thread, so callers that touch UI state must
 * switch threads themselves. The only shared state is the lazily resolved repository, and no
 * method depends on another having run first.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.SecurityDevice
import ai.fennorel.guardian.sdk.data.entity.SecurityPhoneNumber
import ai.fennorel.guardian.sdk.data.entity.State
import ai.fennorel.guardian.sdk.data.entity.TimeZone
import ai.fennorel.guardian.sdk.data.entity.request.SecurityDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SecurityProfileRequest
import ai.fennorel.guardian.sdk.data.entity.request.TestModeRequest
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLiveAlarmResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLogResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse
import ai.fennorel.guardian.sdk.data.remote.security.SecurityRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Holds no per-call state, so each call starts its own independent collection and one instance can
 * serve many requests at once.
 */
class SecurityServices {
    /**
     * Resolved from InjectorImpl on the first method call rather than at construction, keyed by
     * the repository's fully qualified class name. Kotlin's default lazy is synchronized, so
     * concurrent first calls run the lookup only once.
     */
    private val securityRepository: SecurityRepository by lazy {
        InjectorImpl[SecurityRepository::class.java.name]
    }

    /**
     * Success yields only Unit, so the created profile is not handed back here; getProfile
     * delivers it as a SecurityProfileResponse.
     */
    fun createProfile(
        spaceId: String, request: SecurityProfileRequest,
        onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit
    ) {
        // This pattern repeats in every method below. onEach runs for each item the flow emits,
        // and launchIn starts collection in a new CoroutineScope on Dispatchers.IO. The returned
        // Job is dropped, so the caller has no handle to cancel or await the request.
        securityRepository.createProfile(spaceId, request).onEach {
            // The two checks are independent. An item carrying both data and error fires both
            // callbacks, and an item carrying neither fires none. A caller may therefore see zero
            // callbacks for a request, or more than one if the flow emits several items.
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getProfile(
        spaceId: String, onSuccess: (SecurityProfileResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        securityRepository.getProfile(spaceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun updateProfile(
        spaceId: String, request: SecurityProfileRequest,
        onSuccess: (SecurityProfileResponse) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.updateProfile(spaceId, request).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun updateDevices(
        spaceId: String, request: SecurityDeviceRequest,
        onSuccess: (List<SecurityDevice>) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.updateDevices(spaceId, request).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun sendOtp(
        spaceId: String, request: SecurityPhoneNumber,
        onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.sendOtp(spaceId, request).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun enableTestMode(
        spaceId: String, request: TestModeRequest,
        onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.enableTestMode(spaceId, request).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * Only the space id is sent, and the outcome is reported solely through the callbacks, with
     * Unit on success.
     */
    fun armSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.armSystem(spaceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun disarmSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.disarmSystem(spaceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun updateSettings(
        spaceId: String, request: SecurityProfileRequest,
        onSuccess: (SecurityProfileResponse) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.updateSettings(spaceId, request).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * The eventId is forwarded unchecked alongside the space id, so an empty or unknown id
     * surfaces only as whatever error the repository emits.
     */
    fun acknowledgeAlarm(
        spaceId: String, eventId: String,
        onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.acknowledgeAlarm(spaceId, eventId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun sendHelp(
        spaceId: String,
        onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.sendHelp(spaceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * The live alarm is fetched once per call; nothing here polls or repeats, so callers wanting
     * fresh state must call again.
     */
    fun getLiveAlarm(
        spaceId: String,
        onSuccess: (SecurityLiveAlarmResponse) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.getLiveAlarm(spaceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * The from, to and skip values are forwarded unchanged with no range check here, so a from
     * greater than to reaches the repository as given.
     */
    fun getLogs(
        spaceId: String, from: Long, to: Long, skip: Long,
        onSuccess: (SecurityLogResponse) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.getLogs(spaceId, from, to, skip).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getUsaStates(
        spaceId: String,
        onSuccess: (List<State>) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.getUsaStates(spaceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getUsaTimeZones(
        spaceId: String,
        onSuccess: (List<TimeZone>) -> Unit, onError: (ApiError) -> Unit
    ) {
        securityRepository.getUsaTimeZones(spaceId).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun getTimeZone(
        spaceId: String, latitude: String, longitude: String,
        onSuccess: (TimeZone) -> Unit, onError: (ApiError) -> Unit
    ) {
        // The fourth argument is the current time in whole seconds, as a string; integer division
        // truncates, so 12_345_678 ms becomes "12345". Latitude and longitude stay strings and are
        // passed on without parsing.
        securityRepository.getTimeZone(spaceId, latitude, longitude, (System.currentTimeMillis() / 1000).toString()).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun updatePhoneNumber(
        spaceId: String, request: SecurityPhoneNumber,
        onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit
    ) {
        // Like sendOtp, this takes a SecurityPhoneNumber and reports success as Unit, so neither
        // method returns the stored number to the caller.
        securityRepository.updatePhoneNumber(spaceId, request).onEach {
            it.data?.let(onSuccess)
            it.error?.let(onError)
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }
}
