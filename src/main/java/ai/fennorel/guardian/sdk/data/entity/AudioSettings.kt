/*
 * Holds microphone, speaker and volume settings, mapped to snake_case JSON keys for Gson.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class AudioSettings @JvmOverloads constructor(
    @SerializedName("microphone_enabled")
    val microphoneEnabled: Boolean = false,
    @SerializedName("speaker_enabled")
    val speakerEnabled: Boolean = false,
    @SerializedName("volume_level")
    val volumeLevel: Int = 0
)
