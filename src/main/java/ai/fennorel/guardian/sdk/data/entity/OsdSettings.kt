/*
 * Gson-mapped toggles for the logo and timestamp overlays; neither property has a default.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class OsdSettings(
    @SerializedName("instaview_logo") val showLogo: Boolean,
    @SerializedName("time_stamp") val showTimestamp: Boolean
)
