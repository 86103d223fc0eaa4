package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow extension: converts a caught [cause] into an error [DataState] and emits it.
 */
private suspend fun FlowCollector<DataState<Unit>>.deleteSpaceUserError(cause: Throwable) {
    // The cause travels inside the DataState instead of being rethrown to the collector.
    emit(DataState.error(cause))
}
