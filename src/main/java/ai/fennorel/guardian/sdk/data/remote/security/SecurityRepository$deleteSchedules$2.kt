package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns a failure into an error state, so collectors receive it as a value.
 */
@JvmSynthetic
private suspend fun FlowCollector<DataState<Unit>>.emitDeleteSchedulesError(throwable: Throwable) {
    emit(DataState.error(throwable))
}
