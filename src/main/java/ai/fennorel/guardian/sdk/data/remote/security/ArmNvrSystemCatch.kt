package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps any throwable, including cancellation, into one error emission to collectors.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitArmNvrSystemError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}
