/*
 * Builds the subscription dependency module, declaring a subscription repository and service
 * through the project's module DSL.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.data.remote.subscription.SubscriptionRepository
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.services.SubscriptionServiceImpl

fun getSubscriptionModule() = module {
    single { SubscriptionRepository() }
    // The service is constructed without arguments, so no repository is given to it here.
    single { SubscriptionServiceImpl() }
}
