/*
 * Request body with optional cloud and edge AI detection settings, each defaulting to null.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.AiDetection

import com.google.gson.annotations.SerializedName

data class AiSettingsRequest(
    @SerializedName("cloud_ai")
    val cloudAi: AiDetection? = null,

    @SerializedName("edge_ai")
    val edgeAi: AiDetection? = null
)
