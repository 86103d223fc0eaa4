/*
 * Request body wrapping a required TimezoneSettings value under the JSON key timezone_settings.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.TimezoneSettings
import com.google.gson.annotations.SerializedName

data class PairingSessionRequest(
    @SerializedName("timezone_settings")
    var timezoneSettings: TimezoneSettings
)
