/*
 * Request body for changing account settings: two optional flags, each serialized by Gson under
 * its snake_case key.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateAccountSettings @JvmOverloads constructor(
        @SerializedName("help_detection_accuracy_enabled")
        var enableHelpDetectionAccuracy: Boolean? = null,
        @SerializedName("promotional_email_enabled")
        var enablePromotionalEmail: Boolean? = null
)
