/*
 * Gson fills this response with two lists, read from the cluster_devices and non_cluster_devices
 * keys.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import ai.fennorel.guardian.sdk.data.entity.NonClusterZone
import ai.fennorel.guardian.sdk.data.entity.cluster.Cluster
import com.google.gson.annotations.SerializedName

/**
 * Gson can still leave these non-null lists null when a key is absent from the JSON.
 */
data class ActivityZonesResponse(
    @SerializedName("cluster_devices") val clusterZones: List<Cluster>,
    @SerializedName("non_cluster_devices") val nonClusterZones: List<NonClusterZone>,
)
