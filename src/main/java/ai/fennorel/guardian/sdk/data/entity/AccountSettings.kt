/*
 * Two account flags mapped by Gson from snake_case keys whose word order differs from the property
 * names.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class AccountSettings(
    @SerializedName("help_detection_accuracy_enabled") val enableHelpDetectionAccuracy: Boolean,
    @SerializedName("promotional_email_enabled") val enablePromotionalEmail: Boolean
)
