/*
 * Supplies an object from the injector under the given name, or under SecurityRepository's class
 * name when null.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.remote.security.SecurityRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl

class SecurityRepositoryProvider(private val name: String?) : () -> Any? {

    override fun invoke(): Any? {
        return InjectorImpl.get(this.name ?: SecurityRepository::class.java.name)
    }
}
