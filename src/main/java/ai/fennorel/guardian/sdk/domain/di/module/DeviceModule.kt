/*
 * Builds a DI module holding the device repository and device service; each is created through its
 * no-argument constructor inside the lambda.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.device.DeviceRepository
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.DeviceServiceImpl

fun getDeviceModule(): Module {
    return module {
        single { DeviceRepository() }
        single { DeviceServiceImpl() }
    }
}
