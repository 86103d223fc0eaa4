/*
 * Gson model mapping a device's motion zone switch, its zone number list and device id from
 * snake_case keys.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class NonClusterZone(
    @SerializedName("motion_zone_enabled")
    val motionZoneEnabled: Boolean,

    @SerializedName("motion_zones")
    val motionZones: List<Int>,

    @SerializedName("device_id")
    val deviceId: String
)
