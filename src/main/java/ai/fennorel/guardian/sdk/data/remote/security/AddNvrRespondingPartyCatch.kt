package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.NvrRespondingPartiesResponse
import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Call from the flow's own coroutine; emitting from another context breaks Flow rules.
 */
internal suspend fun FlowCollector<DataState<NvrRespondingPartiesResponse>>.emitAddNvrRespondingPartyError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}
