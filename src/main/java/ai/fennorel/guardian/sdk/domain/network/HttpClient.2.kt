package ai.fennorel.guardian.sdk.domain.network

/**
 * File-private keys, visible only to code in this file.
 */
private const val API_FAILURE = "api_failure"
private const val API_LATENCY = "api_latency"
