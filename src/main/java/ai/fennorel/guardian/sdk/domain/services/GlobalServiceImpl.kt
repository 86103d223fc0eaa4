/*
 * Loads the Amazon listing on a background coroutine and hands the result to the caller's
 * callbacks, resolving the repository from the injector on first use.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.AmazonListing
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.remote.global.GlobalRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.interfaces.GlobalService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class GlobalServiceImpl : GlobalService {
    private val repository: GlobalRepository by lazy { InjectorImpl.get(GlobalRepository::class.java.name) }
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    override fun getAmazonListing(
        onSuccess: (listing: AmazonListing) -> Unit,
        onError: (error: ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            // The first emitted state decides the outcome: data goes to onSuccess, error to
            // onError, both if both are set, and neither if the flow emits nothing.
            repository.getAmazonListing().firstOrNull()?.also { state ->
                state.data?.let { onSuccess.invoke(it) }
                state.error?.let { onError.invoke(it) }
            }
        }
    }
}
