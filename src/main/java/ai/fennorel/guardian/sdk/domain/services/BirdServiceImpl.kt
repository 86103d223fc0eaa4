/*
 * Fetches one bird's info by space and bird id on a background coroutine and reports it through
 * callbacks, resolving the repository from the injector on first use.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.BirdInfo
import ai.fennorel.guardian.sdk.data.remote.bird.BirdRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.interfaces.BirdService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class BirdServiceImpl : BirdService {
    private val birdRepository: BirdRepository by lazy { InjectorImpl.get(BirdRepository::class.java.name) }
    /**
     * SupervisorJob keeps one failed request from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    override fun getBird(
        spaceId: String,
        birdId: String,
        onSuccess: (bird: BirdInfo) -> Unit,
        onError: (error: ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // Only the first emitted state is read; an empty flow calls neither callback, and
            // callbacks run on an IO thread.
            birdRepository.getBirdInfo(spaceId, birdId).firstOrNull()?.also { dataState ->
                dataState.data?.let { onSuccess.invoke(it) }
                dataState.error?.let { onError.invoke(it) }
            }
        }
    }
}
