/*
 * Request body with optional flags for the on-screen logo and timestamp; the Kotlin property names
 * differ from their JSON keys.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateOsdSettings(
    @SerializedName("instaview_logo")
    val showLogo: Boolean? = null,
    @SerializedName("time_stamp")
    val showTimestamp: Boolean? = null
)
