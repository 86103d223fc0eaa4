package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.SecurityLiveAlarmResponse
import ai.fennorel.guardian.sdk.domain.DataState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Failures share the SecurityLiveAlarmResponse stream with successes, as an error state.
 */
@JvmSynthetic
private suspend fun FlowCollector<DataState<SecurityLiveAlarmResponse>>.emitLiveAlarmError(
    throwable: Throwable
) {
    emit(DataState.error(throwable))
}
