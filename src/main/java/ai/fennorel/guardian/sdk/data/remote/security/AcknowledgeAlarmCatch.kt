package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Delivers the failure as a DataState error value instead of rethrowing.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitAcknowledgeAlarmError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}
