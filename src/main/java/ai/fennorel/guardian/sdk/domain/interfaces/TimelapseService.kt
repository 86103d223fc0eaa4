/*
 * Declares callback-based timelapse operations for a space. They cover fetching over a Long range,
 * deleting, listing deleted timelapses and changing one device's setting. Each call takes spaceId
 * first and reports through onSuccess or onError.
 */
package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.CloudSetting
import ai.fennorel.guardian.sdk.data.entity.TimelapseSettings
import ai.fennorel.guardian.sdk.data.entity.request.DeleteTimelapseRequest
import ai.fennorel.guardian.sdk.data.entity.response.DeleteTimelapseResponse
import ai.fennorel.guardian.sdk.data.entity.response.DeletedTimelapseResponse
import ai.fennorel.guardian.sdk.data.entity.response.TimelapseResponse

interface TimelapseService {

    /**
     * The units of from and to, and whether they are inclusive, are left to the implementation, as
     * with the Long range in getLogs.
     */
    fun getTimelapse(
        spaceId: String,
        from: Long,
        to: Long,
        onSuccess: (TimelapseResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun deleteTimelapse(
        spaceId: String,
        deleteTimelapseRequest: DeleteTimelapseRequest,
        onSuccess: (DeleteTimelapseResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun getUserDeletedTimelapses(
        spaceId: String,
        onSuccess: (DeletedTimelapseResponse) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * This is the only call here narrowed to a deviceId. Its success value is a CloudSetting, not
     * the TimelapseSettings passed in.
     */
    fun updateTimelapseSetting(
        spaceId: String,
        deviceId: String,
        request: TimelapseSettings,
        onSuccess: (CloudSetting) -> Unit,
        onError: (ApiError) -> Unit
    )
}
