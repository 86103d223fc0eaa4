/*
 * Turns a flow-based security repository into a callback API. Each public method launches a
 * coroutine on one shared IO scope and reads only the first result that the matching repository
 * call emits. It then passes that result's data to onSuccess and its error to onError. The
 * repository is resolved through the injector and the scope is built lazily, so neither exists
 * until the first call. Calls return at once without waiting, several can run at the same time,
 * and their callbacks run on an IO worker thread in whatever order the results arrive.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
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
import ai.fennorel.guardian.sdk.data.remote.security.SecurityRepository
import ai.fennorel.guardian.sdk.domain.interfaces.SecurityService
import ai.fennorel.guardian.sdk.domain.di.core.inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Keeps no per-call state. The repository and the scope are its only members and every method
 * shares them, so one instance can serve any number of spaces because each call passes its own
 * spaceId.
 */
class SecurityServiceImpl: SecurityService {
    /**
     * The injector resolves this on first access, not at construction, so a missing binding fails
     * on the first service call.
     */
    private val securityRepository: SecurityRepository by inject()

    /**
     * Built on first use and shared by every method below. The SupervisorJob stops one failed
     * coroutine from cancelling the others launched here. No method in this class cancels the
     * scope, so launched work runs until its repository flow emits or completes.
     */
    private  val scope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Like every method below, this returns before the request finishes, and the outcome arrives
     * only through the callbacks. onSuccess receives Unit here, so it fires only when the
     * repository result holds a non-null data value.
     */
    override fun createProfile(
        spaceId: String,
        request: SecurityProfileRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The explicit Dispatchers.IO matches the scope's own dispatcher. The block and both
        // callbacks therefore run on an IO thread, and a caller that touches UI must switch
        // threads itself.
        scope.launch(Dispatchers.IO) {
            // firstOrNull collects only the first emission and then cancels the flow. If the flow
            // completes without emitting, the result is null and neither callback runs. An
            // exception thrown by the flow is not turned into onError; it escapes the launched
            // coroutine.
            securityRepository.createProfile(spaceId = spaceId, request = request).firstOrNull().also {
                // data and error are checked separately, not as alternatives. A result with both
                // set calls onSuccess and then onError, and a result with neither calls nothing.
                it?.data?.let { data ->
                    onSuccess(data)
                }

                // Runs only after onSuccess returns. An exception thrown inside onSuccess ends the
                // coroutine before this check is reached.
                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Follows the same first-emission-to-callbacks pattern as createProfile and hands a
     * SecurityProfileResponse to onSuccess.
     */
    override fun getProfile(
        spaceId: String,
        onSuccess: (SecurityProfileResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.getProfile(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Sends request for spaceId and reports the profile the repository returns. updateSettings
     * below takes the same request type but calls a different repository method.
     */
    override fun updateProfile(
        spaceId: String,
        request: SecurityProfileRequest,
        onSuccess: (SecurityProfileResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.updateProfile(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * The repository's device list is passed on as it is. An empty list is still non-null data, so
     * it goes to onSuccess and not to onError.
     */
    override fun updateDevices(
        spaceId: String,
        request: SecurityDeviceRequest,
        onSuccess: (List<SecurityDevice>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.updateDevices(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Forwards the phone number request to the repository's sendOtp. updatePhoneNumber further
     * down takes the same SecurityPhoneNumber type, and this class enforces no order between the
     * two calls.
     */
    override fun sendOtp(
        spaceId: String,
        request: SecurityPhoneNumber,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.sendOtp(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Passes the TestModeRequest through unchanged and reports only Unit on success.
     */
    override fun enableTestMode(
        spaceId: String,
        request: TestModeRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.enableTestMode(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Takes only spaceId. Overlapping arm and disarm calls run as separate coroutines, so their
     * callbacks can come back in either order.
     */
    override fun armSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.armSystem(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Works like armSystem but calls the repository's disarmSystem.
     */
    override fun disarmSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.disarmSystem(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Uses the same SecurityProfileRequest and callback types as updateProfile, but goes through
     * the repository's updateSettings.
     */
    override fun updateSettings(
        spaceId: String,
        request: SecurityProfileRequest,
        onSuccess: (SecurityProfileResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.updateSettings(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Passes eventId through unchanged alongside spaceId. An unknown or repeated eventId surfaces
     * only as whatever error the repository returns.
     */
    override fun acknowledgeAlarm(
        spaceId: String,
        eventId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.acknowledgeAlarm(spaceId = spaceId, eventId = eventId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Only spaceId is sent. There is no retry, so a failed result is reported once through
     * onError.
     */
    override fun sendHelp(spaceId: String, onSuccess: (Unit) -> Unit, onError: (ApiError) -> Unit) {
        scope.launch(Dispatchers.IO) {
            securityRepository.sendHelp(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Delivers the first SecurityLiveAlarmResponse the repository emits. Because the flow is cut
     * off after that emission, a later change needs another call.
     */
    override fun getLiveAlarm(
        spaceId: String,
        onSuccess: (SecurityLiveAlarmResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.getLiveAlarm(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * from, to and skip are forwarded unchanged. This class does not check that from precedes to
     * or that skip is non-negative.
     */
    override fun getLogs(
        spaceId: String,
        from: Long,
        to: Long,
        skip: Long,
        onSuccess: (SecurityLogResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.getLogs(spaceId = spaceId, from = from, to = to, skip = skip).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Returns a List of State, and an empty list still goes to onSuccess.
     */
    override fun getUsaStates(
        spaceId: String,
        onSuccess: (List<State>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.getUsaStates(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Same list-returning pattern as getUsaStates, yielding TimeZone entries.
     */
    override fun getUsaTimeZones(
        spaceId: String,
        onSuccess: (List<TimeZone>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.getUsaTimeZones(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * The caller supplies only a position. The timestamp sent to the repository is computed here
     * at call time.
     */
    override fun getTimeZone(
        spaceId: String,
        latitude: String,
        longitude: String,
        onSuccess: (TimeZone) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // The timestamp is the current epoch time in whole seconds, sent as a string. For
            // example, 1_700_000_123_456 ms divided by 1000 truncates to "1700000123". Latitude
            // and longitude stay strings and are not parsed.
            securityRepository.getTimeZone(spaceId = spaceId, latitude = latitude, longitude = longitude, timeStamp = (System.currentTimeMillis() / 1000).toString())
                .firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Sends the same SecurityPhoneNumber type that sendOtp takes and reports only Unit on success.
     */
    override fun updatePhoneNumber(
        spaceId: String,
        request: SecurityPhoneNumber,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.updatePhoneNumber(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Takes an NvrSecurityProfileRequest, a different type from the SecurityProfileRequest that
     * createProfile uses.
     */
    override fun createNvrProfile(
        spaceId: String,
        request: NvrSecurityProfileRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.createNvrProfile(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * NVR counterpart of armSystem, backed by a separate repository method.
     */
    override fun armNvrSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.armNvrSystem(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Takes the same SecurityDeviceRequest as updateDevices but routes it to updateNvrDevices. An
     * empty returned list still counts as success.
     */
    override fun updateNvrDevices(
        spaceId: String,
        request: SecurityDeviceRequest,
        onSuccess: (List<SecurityDevice>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.updateNvrDevices(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * NVR counterpart of disarmSystem, with the same Unit-only success result.
     */
    override fun disarmNvrSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.disarmNvrSystem(spaceId = spaceId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Reports the NvrRespondingPartiesResponse that the repository produces for the added party.
     */
    override fun addNvrResponseParty(
        spaceId: String,
        request: NvrRespondingPartiesRequest,
        onSuccess: (NvrRespondingPartiesResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // The public name says ResponseParty while the repository method says RespondingParty.
            // The two are paired only by this call.
            securityRepository.addNvrRespondingParty(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Passes a DeleteRespondingPartiesRequest through to deleteNvrRespondingParty and reports Unit
     * on success.
     */
    override fun deleteNvrResponseParty(
        spaceId: String,
        request: DeleteRespondingPartiesRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.deleteNvrRespondingParty(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * The UpdateExitDelayRequest reaches the repository as it is. This class applies no range
     * check to the delay it carries.
     */
    override fun updateNvrExitDelay(
        spaceId: String,
        request: UpdateExitDelayRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.updateNvrExitDelay(spaceId = spaceId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Schedules are addressed by both spaceId and profileId. The resulting list goes to onSuccess
     * even when it is empty.
     */
    override fun getSchedules(
        spaceId: String,
        profileId: String,
        onSuccess: (List<SecuritySchedule>) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.getSchedules(spaceId = spaceId, profileId = profileId).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Reports the SecuritySchedule the repository returns for the new entry.
     */
    override fun addSchedule(
        spaceId: String,
        profileId: String,
        request: UpdateSecurityScheduleRequest,
        onSuccess: (SecuritySchedule) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.addSchedule(spaceId = spaceId, profileId = profileId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Adds scheduleId to pick the schedule to change. The request type is the same
     * UpdateSecurityScheduleRequest that addSchedule uses.
     */
    override fun updateSchedule(
        spaceId: String,
        profileId: String,
        scheduleId: String,
        request: UpdateSecurityScheduleRequest,
        onSuccess: (SecuritySchedule) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.updateSchedule(spaceId = spaceId, profileId = profileId, scheduleId = scheduleId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

    /**
     * Takes a DeleteSecurityScheduleRequest rather than a single schedule id and reports only Unit
     * on success.
     */
    override fun deleteSchedules(
        spaceId: String,
        profileId: String,
        request: DeleteSecurityScheduleRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            securityRepository.deleteSchedules(spaceId = spaceId, profileId = profileId, request = request).firstOrNull().also {
                it?.data?.let { data ->
                    onSuccess(data)
                }

                it?.error?.let { error ->
                    onError(error)
                }
            }
        }
    }

}
