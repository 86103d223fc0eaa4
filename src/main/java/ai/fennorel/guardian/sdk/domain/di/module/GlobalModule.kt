/*
 * Builds a DI module that registers the global repository and global service, both constructed
 * with no arguments, so neither receives dependencies here.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.global.GlobalRepository
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.GlobalServiceImpl

fun getGlobalModule(): Module {
    return module {
        single { GlobalRepository() }
        single { GlobalServiceImpl() }
    }
}
