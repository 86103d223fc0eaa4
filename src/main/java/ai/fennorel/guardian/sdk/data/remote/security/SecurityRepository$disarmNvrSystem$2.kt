package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports a failed disarm as an error state instead of rethrowing it.
 */
@JvmSynthetic
private suspend fun FlowCollector<DataState<Unit>>.emitDisarmNvrSystemError(throwable: Throwable) {
    emit(DataState.error(throwable))
}
