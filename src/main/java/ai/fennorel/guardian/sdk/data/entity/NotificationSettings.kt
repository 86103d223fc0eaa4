/*
 * Gson-mapped mute flag; unlike the sibling settings classes, it has no default value.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class NotificationSettings(
    @SerializedName("mute") val mute: Boolean
)
