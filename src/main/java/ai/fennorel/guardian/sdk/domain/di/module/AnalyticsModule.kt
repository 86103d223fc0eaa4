/*
 * Exposes a caller-built InsightEngine through a DI module; the registered lambda returns that
 * captured instance and never constructs one.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.domain.analytics.InsightEngine
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module

fun getAnalyticsModule(
    insightEngine: InsightEngine,
): Module {
    return module {
        single { insightEngine }
    }
}
