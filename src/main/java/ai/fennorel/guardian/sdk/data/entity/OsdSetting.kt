/*
 * Nullable on-screen display toggles for logo and timestamp; @JvmOverloads adds Java constructors
 * that leave omitted fields null.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmOverloads

data class OsdSetting @JvmOverloads constructor(
    @SerializedName("instaview_logo")
    var showLogo: Boolean? = null,

    @SerializedName("time_stamp")
    var showTimestamp: Boolean? = null
)
