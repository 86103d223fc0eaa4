/*
 * Optional Wi-Fi band list, read from the JSON key wifi_band.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class DeviceModelProperties(
    @SerializedName("wifi_band")
    val wifiBand: List<String>? = null
)
