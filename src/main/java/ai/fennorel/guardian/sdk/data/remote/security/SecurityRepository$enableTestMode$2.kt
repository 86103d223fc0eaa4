package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.domain.DataState
import kotlinx.coroutines.flow.FlowCollector

@JvmSynthetic
private suspend fun FlowCollector<DataState<Unit>>.emitEnableTestModeError(throwable: Throwable) {
    emit(DataState.error(throwable))
}
