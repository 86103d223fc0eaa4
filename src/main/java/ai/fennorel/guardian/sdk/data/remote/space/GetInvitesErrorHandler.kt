package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.Invitations
import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow extension: converts a caught [cause] into an error [DataState] and emits it.
 */
private suspend fun FlowCollector<DataState<List<Invitations>>>.getInvitesError(cause: Throwable) {
    // The list-typed receiver fixes this error state's type; the cause is wrapped, not rethrown.
    emit(DataState.error(cause))
}
