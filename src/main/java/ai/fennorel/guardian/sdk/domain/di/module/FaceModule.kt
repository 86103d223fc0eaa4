/*
 * Builds a DI module that registers the face repository and face service, both constructed with no
 * arguments, so neither receives dependencies here.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.face.FaceRepository
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.FaceServiceImpl

fun getFaceModule(): Module {
    return module {
        single { FaceRepository() }
        single { FaceServiceImpl() }
    }
}
