/*
 * Builds the timelapse dependency module, declaring its repository and service as single entries
 * in the module DSL.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.timelapse.TimelapseRepository
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.TimelapseServiceImpl

fun getTimelapseModule() = module {
    single { TimelapseRepository() }
    // No constructor arguments, so the repository isn't passed to this service here.
    single { TimelapseServiceImpl() }
}
