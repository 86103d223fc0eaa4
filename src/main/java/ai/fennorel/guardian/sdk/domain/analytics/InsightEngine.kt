package ai.fennorel.guardian.sdk.domain.analytics

/**
 * The app's analytics, handed to FennoRel.initialize; the SDK reports api_failure and api_latency.
 */
interface InsightEngine {
    fun track(eventName: String, properties: Map<String, Any>)
}
