package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

internal class UpdateInviteErrorHandler {
    /**
     * Emits the failure downstream as an error state instead of rethrowing it.
     */
    suspend operator fun invoke(collector: FlowCollector<DataState<Unit>>, it: Throwable) {
        collector.emit(DataState.error(it))
    }
}
