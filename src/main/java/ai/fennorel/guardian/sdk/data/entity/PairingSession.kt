/*
 * Holds a session key and region; Gson reads the key from the JSON field session_key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class PairingSession (
    @SerializedName("session_key")  val sessionKey: String,
    val region: String
)
