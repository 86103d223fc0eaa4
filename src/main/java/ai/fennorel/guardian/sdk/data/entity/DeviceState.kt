/*
 * Holds a device's reported state as a Gson-mapped value, with snake_case JSON keys bound to
 * Kotlin properties through SerializedName.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Only charging and rssi are declared nullable; status and rssi have no SerializedName, so their
 * JSON keys match the property names.
 */
data class DeviceState(
    @SerializedName("privacy_mode")
    val isInPrivacyMode: Boolean,
    @SerializedName("light")
    val isLightOn: Boolean,
    val status: String,
    @SerializedName("ip_addr")
    val ipAddr: String,
    @SerializedName("battery_percentage")
    val batteryPercentage: Int,
    @SerializedName("firmware_version")
    val firmwareVersion: String,
    @SerializedName("wifi_name")
    val wifiName: String,
    @SerializedName("snapshot_url")
    val snapshotUrl: String,
    @SerializedName("sd_card")
    val sdCard: SDCard,
    @SerializedName("security_armed")
    val securityArmed: Boolean,
    @SerializedName("charging")
    val charging: Boolean?,
    val rssi: String?
)
