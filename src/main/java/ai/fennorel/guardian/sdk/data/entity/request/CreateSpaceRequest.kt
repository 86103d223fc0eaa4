/*
 * Request body pairing an address with a name for a new space.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.Address

data class CreateSpaceRequest(
    var address: Address,
    var name: String
)
