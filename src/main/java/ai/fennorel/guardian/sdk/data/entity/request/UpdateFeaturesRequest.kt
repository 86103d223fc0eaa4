/*
 * Gson request body for the face_recognition feature flag, which defaults to null.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateFeaturesRequest @JvmOverloads constructor(
    @SerializedName("face_recognition")
    var faceRecognition:Boolean? = null
)
