package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.network.HttpClient

// Resolves a dependency by name, falling back to the HttpClient class name
class SpecialInjector(private val name: String?) : () -> Any? {
    override fun invoke(): Any? {
        // Only null triggers the HttpClient fallback; any non-null name is passed through
        // unchanged.
        return InjectorImpl.get(name
            ?: HttpClient::class.java.name)
    }
}
