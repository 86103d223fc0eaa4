package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import ai.fennorel.guardian.sdk.domain.DataState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the error state of the get schedules flow.
 **/
internal suspend fun FlowCollector<DataState<List<SecuritySchedule>>>.emitGetSchedulesError(it: Throwable) {
    // The throwable becomes an error state for the collector and is not rethrown here.
    emit(DataState.error(it))
}
