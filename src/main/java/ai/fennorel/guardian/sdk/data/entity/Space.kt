/*
 * Gson-mapped space with address, owner and role. Subscription metadata and monitoring default to
 * null and face recognition to false, which Java callers may omit.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class Space @JvmOverloads constructor(
    val address: Address,
    val id: String,
    val name: String,
    val owner: String,
    val role: String,
    @SerializedName("sub_details")
    val subscriptionsMetaData: List<SubscriptionMetaData>? = null,
    val monitoring: Monitoring? = null,
    @SerializedName("face_recognition")
    val isFaceRecognitionEnabled: Boolean = false
)
