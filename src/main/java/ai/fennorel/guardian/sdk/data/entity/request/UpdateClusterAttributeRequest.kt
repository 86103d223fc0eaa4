/*
 * Request body wrapping a single value of any type.
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class UpdateClusterAttributeRequest(
        val value: Any
)
