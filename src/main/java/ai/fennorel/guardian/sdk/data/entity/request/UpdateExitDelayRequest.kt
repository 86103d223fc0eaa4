/*
 * Gson request body sending the exit delay under key exit_delay.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import com.google.gson.annotations.SerializedName

data class UpdateExitDelayRequest(
    @SerializedName("exit_delay")
    val exitDelay:Int
)
