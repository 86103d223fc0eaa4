package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.Space
import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow extension: converts a caught [cause] into an error [DataState] and emits it.
 */
private suspend fun FlowCollector<DataState<Space>>.createSpaceError(cause: Throwable) {
    // Emitted rather than thrown, so collectors of Space results get an error state instead.
    emit(DataState.error(cause))
}
