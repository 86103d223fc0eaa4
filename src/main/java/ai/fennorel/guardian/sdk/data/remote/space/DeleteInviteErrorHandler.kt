package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow extension: converts a caught [cause] into an error [DataState] and emits it.
 */
private suspend fun FlowCollector<DataState<Unit>>.deleteInviteError(cause: Throwable) {
    // Suspends until the collector takes the error state; the cause is not rethrown here.
    emit(DataState.error(cause))
}
