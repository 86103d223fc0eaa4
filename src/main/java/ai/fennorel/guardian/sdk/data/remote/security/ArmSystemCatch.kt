package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits exactly one error state per call and then returns normally.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitArmSystemError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}
