package ai.fennorel.guardian.sdk.data.entity.cluster

/**
 * Groups clusters under one device id, which is non-null here.
 */
data class DeviceCluster(
    val deviceId: String,
    val clusters: List<Cluster>,
)
