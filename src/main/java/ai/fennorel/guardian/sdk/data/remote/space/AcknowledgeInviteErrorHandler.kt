package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow extension: converts a caught [cause] into an error [DataState] and emits it.
 */
private suspend fun FlowCollector<DataState<Unit>>.acknowledgeInviteError(cause: Throwable) {
    // Emitted as a value, not rethrown, so collectors see the failure as data.
    emit(DataState.error(cause))
}
