/*
 * Sends a ping through the injected repository and reports each emitted result to success or error
 * callbacks on a background IO scope.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.remote.healthcheck.HealthCheckRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class HealthCheckServices {

    /**
     * Resolved from the injector on first access, not at construction.
     */
    private val repository: HealthCheckRepository by lazy {
        InjectorImpl.get(HealthCheckRepository::class.java.name)
    }

    /**
     * Callbacks run on an IO dispatcher thread, not the caller's.
     */
    fun checkPhoneNetwork(onSuccess: () -> Unit, onError: (ApiError) -> Unit) {
        repository.ping().onEach {
            // An emission with both error and data fires both callbacks; one with neither fires
            // none.
            it.error?.let {
                onError(it)
            }
            it.data?.let {
                onSuccess()
            }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    fun healthCheck(onSuccess: () -> Unit, onError: (ApiError) -> Unit) {
        repository.ping().onEach {
            it.error?.let {
                onError(it)
            }
            it.data?.let {
                onSuccess()
            }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

}
