package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import ai.fennorel.guardian.sdk.domain.DataState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collectors receive the throwable inside the error state; nothing is thrown.
 */
internal suspend fun FlowCollector<DataState<SecuritySchedule>>.emitAddScheduleError(
    throwable: Throwable
) {
    this.emit(DataState.error(throwable))
}
