/*
 * Registers the health-check repository and services with the injector, each declared through
 * single.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.healthcheck.HealthCheckRepository
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.HealthCheckServices

fun getHealthCheckModule(): Module = module {
    single { HealthCheckRepository() }
    single { HealthCheckServices() }
}
