/*
 * Extension properties and functions that read a Device's capabilities and state. Each check first
 * calls supportsCluster: cluster-capable devices are answered from their clusters by cluster and
 * attribute id, while others fall back to deviceState or return null or false.
 */
@file:JvmName("DeviceKt")

package ai.fennorel.guardian.sdk.data.entity

import ai.fennorel.guardian.sdk.data.entity.cluster.Cluster
import ai.fennorel.guardian.sdk.data.enums.DeviceType
import ai.fennorel.guardian.sdk.data.enums.PowerSource
import ai.fennorel.guardian.sdk.data.enums.cluster.ClusterAttributeTypes
import ai.fennorel.guardian.sdk.data.enums.cluster.DeviceClusterTypes

/**
 * Builds a new map on every access, and a null cluster list gives an empty map. When two clusters
 * share an id, the last one wins.
 */
val Device.clustersMap: Map<String, Cluster>
    get() = clusters?.associateBy { it.id } ?: emptyMap()

val Device.isDoorbell: Boolean
    get() = deviceType == DeviceType.DOORBELL.value

/**
 * True only when the attribute value is exactly true. A missing cluster, attribute or property
 * gives false.
 */
val Device.isInPrivacyMode
    get() = if (supportsCluster()) clusters?.find { it.id == DeviceClusterTypes.PrivacyMode.id }
        ?.attributes?.find { it.id == ClusterAttributeTypes.PrivacyMode.id }
        ?.property?.value == true else deviceState.isInPrivacyMode

val Device.isLightOn
    get() = if (supportsCluster()) clusters?.find { it.id == DeviceClusterTypes.CameraLight.id }
        ?.attributes?.find { it.id == ClusterAttributeTypes.CameraLightLight.id }
        ?.property?.value == true else deviceState.isLightOn

/**
 * Returns null rather than false for non-cluster devices. Callers can then tell that case apart
 * from a cluster device that lacks PrivacyMode.
 */
fun Device.supportsPrivacyMode() = if (supportsCluster()) clustersMap[DeviceClusterTypes.PrivacyMode.id] != null else null

fun Device.supportsManualLight() = if (supportsCluster()) clustersMap[DeviceClusterTypes.CameraLight.id] != null else null

/**
 * The AudioSettings cluster alone is not enough; it must also carry the SpeakerEnabled attribute.
 */
fun Device.supportsSpeaker() = if (supportsCluster()) clusters?.find { it.id == DeviceClusterTypes.AudioSettings.id }?.attributes?.find { it.id == ClusterAttributeTypes.SpeakerEnabled.id } != null else null

fun Device.supportsMicrophone() = if (supportsCluster()) clusters?.find { it.id == DeviceClusterTypes.AudioSettings.id }?.attributes?.find { it.id == ClusterAttributeTypes.MicrophoneEnabled.id } != null else null

fun Device.supportsPTZ() = if (supportsCluster()) clustersMap[DeviceClusterTypes.PTZ.id] != null else null

/**
 * Unlike the checks above, non-cluster devices get false here, not null.
 */
fun Device.supportsRSSI() = if (supportsCluster()) clustersMap[DeviceClusterTypes.RSSI.id] != null else false

fun Device.supportsManualSiren() = if (supportsCluster()) clustersMap[DeviceClusterTypes.ManualSiren.id] !=  null else false

fun Device.hasBattery() = powerSource == PowerSource.Battery.value || powerSource == PowerSource.ACAndBattery.value

/**
 * Any version other than exactly "v0" counts as cluster-capable.
 * A device that sends no version is "v0" (Gson leaves the constructor's default unset).
 */
fun Device.supportsCluster() = (clusterVersion ?: "v0") != "v0"
