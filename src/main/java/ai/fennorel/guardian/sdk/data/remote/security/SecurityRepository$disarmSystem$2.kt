package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Must run in the collector's own coroutine, as Flow requires for every emit.
 */
@JvmSynthetic
private suspend fun FlowCollector<DataState<Unit>>.emitDisarmSystemError(throwable: Throwable) {
    emit(DataState.error(throwable))
}
