/*
 * Builds a DI module holding the event repository and event service; each is created through its
 * no-argument constructor inside the lambda.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.event.EventRepository
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.EventServiceImpl

fun getEventModule(): Module {
    return module {
        single { EventRepository() }
        single { EventServiceImpl() }
    }
}
