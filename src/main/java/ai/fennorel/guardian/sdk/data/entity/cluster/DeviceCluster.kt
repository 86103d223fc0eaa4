/*
 * Groups a device's clusters under the device_id JSON key.
 */
package ai.fennorel.guardian.sdk.data.entity.cluster

import com.google.gson.annotations.SerializedName

data class DeviceCluster(
    @SerializedName("device_id")
    val deviceId: String,
    val clusters: List<Cluster>,
)
