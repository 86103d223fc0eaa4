/*
 * Gson fills this response with a face id, name and status, plus the authorization token, upload
 * URL and folder path.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import com.google.gson.annotations.SerializedName

data class CreateFaceResponse(
    @SerializedName("authorization_token") val authorizationToken: String,
    @SerializedName("face_id") val faceId: String,
    val name: String,
    val status: String,
    @SerializedName("upload_url") val uploadUrl: String,
    @SerializedName("folder_path") val folder: String
)
