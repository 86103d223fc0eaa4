package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * The throwable passes unchanged into the error state emitted to collectors.
 */
internal suspend fun FlowCollector<DataState<Unit>>.emitDeleteNvrRespondingPartyError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}
