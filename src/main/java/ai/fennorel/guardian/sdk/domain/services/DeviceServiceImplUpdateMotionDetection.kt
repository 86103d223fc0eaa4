package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.AiDetection
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.request.AiSettingsRequest
import kotlinx.coroutines.flow.firstOrNull

/**
 * Suspends until the first state arrives, and callbacks run in the caller's coroutine context.
 */
internal suspend fun DeviceServiceImpl.updateMotionDetection(
    isEnabled: Boolean,
    spaceId: String,
    deviceId: String,
    onSuccess: () -> Unit,
    onError: (ApiError) -> Unit
) {
    AiSettingsRequest(
        aiDetection = AiDetection(isEnabled)
    ).run {
        // Takes only the first state, so an empty flow reports neither success nor error.
        deviceRepository.updateAiSettings(spaceId, deviceId, this).firstOrNull()
            ?.also { dataState ->
                dataState.data?.let { onSuccess.invoke() }
                // Both callbacks fire if the state has data and an error.
                dataState.error?.let { onError.invoke(it) }
            }
    }
}
