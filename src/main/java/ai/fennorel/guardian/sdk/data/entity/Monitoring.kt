/*
 * Holds a role string and the string list that Gson reads from the device_list key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Monitoring (
	val role: String,
	@SerializedName("device_list")
	val deviceList: List<String>
)
