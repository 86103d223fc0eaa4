package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse
import ai.fennorel.guardian.sdk.domain.DataState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the error state of the get profile flow.
 **/
internal suspend fun FlowCollector<DataState<SecurityProfileResponse>>.emitGetProfileError(it: Throwable) {
    // The throwable is emitted as an error state and is not rethrown here.
    emit(DataState.error(it))
}
