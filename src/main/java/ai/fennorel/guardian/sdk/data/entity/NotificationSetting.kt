/*
 * Holds two nullable notification flags for Gson; doorbellPressed reads and writes the JSON key
 * doorbell_mute.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class NotificationSetting @JvmOverloads constructor(
    @SerializedName("mute")
    var mute: Boolean ?= null,
    @SerializedName("doorbell_mute")
    var doorbellPressed: Boolean ?= null
)
