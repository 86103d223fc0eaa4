package ai.fennorel.guardian.sdk.domain.analytics

/**
 * The default engine: it drops every event.
 */
class InsightEngineNoOp : InsightEngine {
    override fun track(eventName: String, properties: Map<String, Any>) = Unit
}
