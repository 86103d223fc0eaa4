package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.Space
import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

internal class UpdateSpaceErrorHandler {
    /**
     * Emits the failure to Space collectors as an error state instead of rethrowing.
     */
    suspend operator fun invoke(collector: FlowCollector<DataState<Space>>, it: Throwable) {
        collector.emit(DataState.error(it))
    }
}
