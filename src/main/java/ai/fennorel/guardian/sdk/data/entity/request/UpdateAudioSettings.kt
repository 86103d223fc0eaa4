/*
 * Request body for audio settings: two nullable on/off switches and a nullable integer volume
 * level, each defaulting to null.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateAudioSettings @JvmOverloads constructor(
        @SerializedName("microphone_enabled")
        var microphoneEnabled: Boolean? = null,
        @SerializedName("speaker_enabled")
        var speakerEnabled: Boolean? = null,
        @SerializedName("volume_level")
        var volumeLevel: Int? = null
)
