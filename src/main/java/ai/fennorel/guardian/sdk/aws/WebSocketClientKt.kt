package ai.fennorel.guardian.sdk.aws

/**
 * 1000 is the WebSocket normal-closure status code.
 */
private const val DISCONNECT_CODE = 1000
