/*
 * Request body holding a required address and an optional space name.
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class UpdateSpaceRequest @JvmOverloads constructor(
    var address: UpdateAddressRequest,
    var name: String? = null,
)
