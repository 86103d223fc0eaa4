/*
 * Builds the security dependency module, declaring one repository and one service through the
 * project's module DSL.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.security.SecurityRepository
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.SecurityServiceImpl

fun getSecurityModule() = module {
    single { SecurityRepository() }
    // The service is built with no arguments, so the repository isn't passed to it here.
    single { SecurityServiceImpl() }
}
