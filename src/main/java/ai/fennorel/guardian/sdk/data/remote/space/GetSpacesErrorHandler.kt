package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.Space
import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow extension: converts a caught [cause] into an error [DataState] and emits it.
 */
private suspend fun FlowCollector<DataState<List<Space>>>.getSpacesError(cause: Throwable) {
    // Same pattern for List<Space> flows: the failure reaches collectors as an error state.
    emit(DataState.error(cause))
}
