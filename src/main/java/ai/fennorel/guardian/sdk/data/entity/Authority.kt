/*
 * Models an authority with a name and an optional phone number.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * JvmOverloads adds a name-only constructor for Java callers.
 */
data class Authority @JvmOverloads constructor(
            val name: String,
    @SerializedName("phone_number")
    val phoneNumber: String? = null
)
