/*
 * Builds the space dependency module, declaring its repository and service as single entries.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.space.SpaceRepository
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.SpaceServiceImpl

fun getSpaceModule() = module {
    single { SpaceRepository() }
    // The service constructor gets no arguments, so the repository isn't handed over here.
    single { SpaceServiceImpl() }
}
