/*
 * Supplies an object from the injector under the given name, or under DeviceRepository's class
 * name when null.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.data.remote.device.DeviceRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl

class DeviceRepositoryProvider(private val name: String?) : () -> Any? {

    override fun invoke(): Any? {
        return InjectorImpl.get(this.name ?: DeviceRepository::class.java.name)
    }
}
