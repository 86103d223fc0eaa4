package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspends until the collector has taken the error state, like any emit.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitCreateNvrProfileError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}
