/*
 * Registers an argument-less HttpClient in a DI module so other components can resolve it.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.network.HttpClient

fun getNetworkModule(): Module {
    return module {
        single { HttpClient() }
    }
}
