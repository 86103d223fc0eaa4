/*
 * Request body with an optional on/off flag for each detected event type, plus a cool-down sent as
 * a string.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so callers set only the values they change.
 */
data class UpdateEventDetectionSettings(
    @SerializedName("motion")
    val motion: Boolean? = null,
    @SerializedName("animal")
    val animal: Boolean? = null,
    @SerializedName("person")
    val person: Boolean? = null,
    @SerializedName("vehicle")
    val vehicle: Boolean? = null,
    @SerializedName("cool_down")
    val coolDown: String? = null
)
