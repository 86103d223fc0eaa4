/*
 * Holds one required, non-null enable flag for a request body.
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class TestModeRequest(
    var enable: Boolean
)
