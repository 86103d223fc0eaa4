package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.InvitedSpace
import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow extension: converts a caught [cause] into an error [DataState] and emits it.
 */
private suspend fun FlowCollector<DataState<List<InvitedSpace>>>.getUsersError(cause: Throwable) {
    // Wraps the cause for List<InvitedSpace> collectors instead of throwing it onward.
    emit(DataState.error(cause))
}
