/*
 * Wraps a timelapse repository behind callback-style calls that fetch timelapses for a time range,
 * delete timelapses, list deleted ones and update a device's timelapse settings. Each call
 * launches a coroutine on one shared IO scope and takes the first value the repository's flow
 * emits. Its data goes to onSuccess and its error to onError, and both callbacks run on an IO
 * worker thread. The first call triggers the repository lookup.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.CloudSetting
import ai.fennorel.guardian.sdk.data.entity.TimelapseSettings
import ai.fennorel.guardian.sdk.data.entity.request.DeleteTimelapseRequest
import ai.fennorel.guardian.sdk.data.entity.response.DeleteTimelapseResponse
import ai.fennorel.guardian.sdk.data.entity.response.DeletedTimelapseResponse
import ai.fennorel.guardian.sdk.data.entity.response.TimelapseResponse
import ai.fennorel.guardian.sdk.data.remote.timelapse.TimelapseRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.interfaces.TimelapseService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class TimelapseServiceImpl : TimelapseService {

    // Resolved from the injector under the repository's class name
    private val timelapseRepository: TimelapseRepository by lazy {
        InjectorImpl.get(TimelapseRepository::class.java.name)
    }


    /**
     * The SupervisorJob keeps one failing call from cancelling the scope or other calls still in
     * flight.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun getTimelapse(
        spaceId: String,
        from: Long,
        to: Long,
        onSuccess: (TimelapseResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {

        // This returns at once; results arrive only through the callbacks.
        scope.launch(Dispatchers.IO) {

            // If the flow completes without emitting, response is null and neither callback runs.
            val response = timelapseRepository.getTimelapse(spaceId, from, to)
                .firstOrNull()

            // Data and error are checked separately, so a response carrying both fires both
            // callbacks, and one carrying neither fires none.
            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun deleteTimelapse(
        spaceId: String,
        deleteTimelapseRequest: DeleteTimelapseRequest,
        onSuccess: (DeleteTimelapseResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {


        scope.launch(Dispatchers.IO) {

            // The deletion request is passed to the repository unchanged, along with the space id.
            val response = timelapseRepository.deleteTimelapse(spaceId, deleteTimelapseRequest)
                .firstOrNull()

            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun getUserDeletedTimelapses(
        spaceId: String,
        onSuccess: (DeletedTimelapseResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {

            val response = timelapseRepository.getUserDeletedTimelapse(spaceId)
                .firstOrNull()

            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }

    override fun updateTimelapseSetting(
        spaceId: String,
        deviceId: String,
        request: TimelapseSettings,
        onSuccess: (CloudSetting) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {

            // This uses the same first-emission handling, and a successful update yields a
            // CloudSetting.
            val response = timelapseRepository.updateTimelapseSetting(spaceId, deviceId, request)
                .firstOrNull()

            response?.data?.let { onSuccess(it) }
            response?.error?.let { onError(it) }
        }
    }


}
