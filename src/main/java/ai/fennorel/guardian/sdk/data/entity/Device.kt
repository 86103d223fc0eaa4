/*
 * Holds one device record that Gson reads from JSON, mapping snake_case keys onto camelCase
 * properties through @SerializedName.
 */
package ai.fennorel.guardian.sdk.data.entity

import ai.fennorel.guardian.sdk.data.entity.cluster.Cluster
import com.google.gson.annotations.SerializedName

data class Device @JvmOverloads constructor(
    @SerializedName("device_state")
    val deviceState: DeviceState,
    val id: String,
    val location: String? = null,
    @SerializedName("model_id")
    val modelId: String,
    @SerializedName("model_name")
    val modelName: String,
    val name: String,
    @SerializedName("space_id") val spaceId: String,
    @SerializedName("pairing_status") val pairingStatus: String,
    @SerializedName("activation_date")
    val activationDate: Long? = null,

    @SerializedName("model_product_type") val modelProductType: String,

    @SerializedName("device_type") val deviceType: String,

    @SerializedName("nvr_credentials") val nvrCredentials: NvrCredentials? = null,

    @SerializedName("cluster_group_version") val clusterVersion: String? = "v0",
    @SerializedName("power_source") val powerSource: String,
    val clusters: List<Cluster>?,
    @SerializedName("variant_name") val variantName: String,

    )
