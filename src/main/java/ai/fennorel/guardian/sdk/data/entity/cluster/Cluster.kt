/*
 * Gson-mapped cluster where the JSON key device_id fills deviceId, which may be null.
 */
package ai.fennorel.guardian.sdk.data.entity.cluster

import com.google.gson.annotations.SerializedName

data class Cluster(
    @SerializedName("device_id") val deviceId: String?,
    val id: String,
    val attributes: List<ClusterAttribute>,
)
