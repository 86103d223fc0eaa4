package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import ai.fennorel.guardian.sdk.domain.DataState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports the failure as an error state on this flow instead of rethrowing it.
 */
internal suspend inline fun FlowCollector<DataState<SecuritySchedule>>.updateScheduleError(it: Throwable) {
    emit(DataState.error(it))
}
