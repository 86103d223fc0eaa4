/*
 * Builds a DI module that registers the bird repository and service, both constructed with no
 * arguments, so neither receives dependencies here.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.bird.BirdRepository
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.BirdServiceImpl

fun getBirdModule(): Module {
    return module {
        single { BirdRepository() }
        single { BirdServiceImpl() }
    }
}
