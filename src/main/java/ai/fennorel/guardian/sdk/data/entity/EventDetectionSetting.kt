/*
 * Holds nullable switches for which event kinds trigger detection, plus a cool-down string, each
 * mapped by Gson to a snake_case key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class EventDetectionSetting @JvmOverloads constructor(
    @SerializedName("motion") var motion: Boolean? = null,
    @SerializedName("animal") var animal: Boolean? = null,
    @SerializedName("person") var person: Boolean? = null,
    @SerializedName("vehicle") var vehicle: Boolean? = null,
    @SerializedName("cool_down") var coolDown: String? = null,
    var bird: Boolean? = null
)
