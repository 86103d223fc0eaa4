/*
 * Pairs the face list, read from the items key, with the authorization_token string returned in
 * the same response.
 */
package ai.fennorel.guardian.sdk.data.entity.response

import ai.fennorel.guardian.sdk.data.entity.Face
import com.google.gson.annotations.SerializedName

data class FacesResponse(
    @SerializedName(value = "authorization_token")
    val authorizationToken: String,

    @SerializedName(value = "items")
    val faces: List<Face>
)
