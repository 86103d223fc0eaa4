/*
 * Declares the callback-based contract for a space's security features: profiles, devices, arming,
 * alarms, logs, reference lists, NVR variants and schedules. Every operation takes a spaceId first
 * and ends with an onSuccess and an onError lambda. None returns a value, so results reach the
 * caller only through those lambdas. Success lambdas for operations with no payload are typed
 * (Unit) -> Unit rather than () -> Unit, so callers supply a one-argument lambda. Schedule
 * operations add a profileId after spaceId, and updateSchedule adds a scheduleId as well.
 */
package ai.fennorel.guardian.sdk.domain.interfaces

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

interface SecurityService {

    /**
     * Success carries no payload. A caller that needs the stored profile can call getProfile,
     * which yields a SecurityProfileResponse.
     */
    fun createProfile(
        spaceId: String,
        request: SecurityProfileRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun getProfile(
        spaceId: String,
        onSuccess: (SecurityProfileResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun updateProfile(
        spaceId: String,
        request: SecurityProfileRequest,
        onSuccess: (SecurityProfileResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Unlike most writes here, success delivers a List<SecurityDevice> rather than Unit.
     * updateNvrDevices shares this request type and this result type.
     */
    fun updateDevices(
        spaceId: String,
        request: SecurityDeviceRequest,
        onSuccess: (List<SecurityDevice>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * sendOtp and updatePhoneNumber both take a SecurityPhoneNumber. This interface enforces no
     * order between the two calls.
     */
    fun sendOtp(
        spaceId: String,
        request: SecurityPhoneNumber,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun enableTestMode(
        spaceId: String,
        request: TestModeRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * armSystem and disarmSystem take only spaceId, so the space alone identifies what is armed.
     * armNvrSystem and disarmNvrSystem follow the same shape.
     */
    fun armSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun disarmSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * updateSettings takes the same SecurityProfileRequest as updateProfile and also returns a
     * SecurityProfileResponse. The signatures alone do not tell the two calls apart.
     */
    fun updateSettings(
        spaceId: String,
        request: SecurityProfileRequest,
        onSuccess: (SecurityProfileResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * This is the only call here keyed by an eventId in addition to spaceId.
     */
    fun acknowledgeAlarm(
        spaceId: String,
        eventId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun sendHelp(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun getLiveAlarm(
        spaceId: String,
        onSuccess: (SecurityLiveAlarmResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * from, to and skip are plain Long values. This signature fixes neither their units nor
     * whether the bounds are inclusive, so callers must match what the implementation expects.
     */
    fun getLogs(
        spaceId: String,
        from: Long,
        to: Long,
        skip: Long,
        onSuccess: (SecurityLogResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * getUsaStates and getUsaTimeZones take spaceId even though they accept no other input.
     */
    fun getUsaStates(
        spaceId: String,
        onSuccess: (List<State>) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun getUsaTimeZones(
        spaceId: String,
        onSuccess: (List<TimeZone>) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * latitude and longitude are passed as Strings rather than numbers, so their formatting is
     * left to the caller and the implementation.
     */
    fun getTimeZone(
        spaceId: String,
        latitude: String,
        longitude: String,
        onSuccess: (TimeZone) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun updatePhoneNumber(
        spaceId: String,
        request: SecurityPhoneNumber,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * The NVR profile uses its own NvrSecurityProfileRequest, which is a separate type from
     * SecurityProfileRequest. Changes to one request type do not carry over to the other.
     */
    fun createNvrProfile(
        spaceId: String,
        request: NvrSecurityProfileRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun armNvrSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun updateNvrDevices(
        spaceId: String,
        request: SecurityDeviceRequest,
        onSuccess: (List<SecurityDevice>) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun disarmNvrSystem(
        spaceId: String,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Adding a party returns an NvrRespondingPartiesResponse. Deleting one reports only Unit.
     */
    fun addNvrResponseParty(
        spaceId: String,
        request: NvrRespondingPartiesRequest,
        onSuccess: (NvrRespondingPartiesResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun deleteNvrResponseParty(
        spaceId: String,
        request: DeleteRespondingPartiesRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun updateNvrExitDelay(
        spaceId: String,
        request: UpdateExitDelayRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Schedules are addressed by spaceId plus profileId. addSchedule and updateSchedule share
     * UpdateSecurityScheduleRequest, and each yields the resulting SecuritySchedule.
     */
    fun getSchedules(
        spaceId: String,
        profileId: String,
        onSuccess: (List<SecuritySchedule>) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun addSchedule(
        spaceId: String,
        profileId: String,
        request: UpdateSecurityScheduleRequest,
        onSuccess: (SecuritySchedule) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun updateSchedule(
        spaceId: String,
        profileId: String,
        scheduleId: String,
        request: UpdateSecurityScheduleRequest,
        onSuccess: (SecuritySchedule) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * Deletion takes a DeleteSecurityScheduleRequest body instead of a single scheduleId
     * parameter.
     */
    fun deleteSchedules(
        spaceId: String,
        profileId: String,
        request: DeleteSecurityScheduleRequest,
        onSuccess: (Unit) -> Unit,
        onError: (ApiError) -> Unit
    )
}
