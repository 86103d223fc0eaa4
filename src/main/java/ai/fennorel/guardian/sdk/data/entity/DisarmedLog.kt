/*
 * Records when and how a security disarm happened, optionally with the user.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * JvmOverloads gives Java callers a constructor without user, which then defaults to null.
 */
data class DisarmedLog @JvmOverloads constructor(
    val time: Long,
    @SerializedName("disarm_method")
    val disarmMethod: String,
    val user: SecurityUser? = null
)
