/*
 * Request body with five optional address strings; only postalCode is given a different JSON key,
 * postal_code.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateAddressRequest @JvmOverloads constructor(
	var city: String? = null,
	var country: String? = null,
	@SerializedName("postal_code")
	var postalCode: String? = null,
	var state: String? = null,
	var street: String? = null
)
