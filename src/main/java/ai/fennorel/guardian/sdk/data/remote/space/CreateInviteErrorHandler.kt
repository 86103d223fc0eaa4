package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow extension: converts a caught [cause] into an error [DataState] and emits it.
 */
private suspend fun FlowCollector<DataState<Unit>>.createInviteError(cause: Throwable) {
    // Wrapping instead of rethrowing hands the collector a failure state, not an exception.
    emit(DataState.error(cause))
}
