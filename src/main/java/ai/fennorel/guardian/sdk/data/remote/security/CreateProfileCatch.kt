package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts the throwable into DataState.error so the flow stays a value stream.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitCreateProfileError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}
