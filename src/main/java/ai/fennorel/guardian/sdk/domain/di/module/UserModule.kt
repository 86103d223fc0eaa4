/*
 * Builds the user dependency module, declaring a user repository and a user service.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.user.UserRepository
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.UserServiceImpl

fun getUserModule() = module {
    single { UserRepository() }
    // The service gets no constructor arguments, so the repository isn't passed to it here.
    single { UserServiceImpl() }
}
