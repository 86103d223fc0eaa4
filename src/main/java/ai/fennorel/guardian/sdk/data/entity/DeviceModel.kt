/*
 * Gson-mapped device model record. SerializedName maps the snake_case keys, and JvmOverloads lets
 * Java callers omit variantName.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class DeviceModel @JvmOverloads constructor(
    val did: String,
    @SerializedName("model_id")
    val modelId: String,
    @SerializedName("model_name")
    val modelName: String,
    @SerializedName("variant_name")
    val variantName: String? = null,
    @SerializedName("model_details")
    val modelDetail: DeviceModelDetail
)
