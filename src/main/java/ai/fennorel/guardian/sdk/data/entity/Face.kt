package ai.fennorel.guardian.sdk.data.entity

import ai.fennorel.guardian.sdk.data.enums.FaceStatus
import com.google.gson.annotations.SerializedName

data class Face(
    val id: String,
    val name: String? = null,
    val status: FaceStatus? = null,
    @SerializedName("thumbnail_name")
    val thumbnail: String? = null
)
