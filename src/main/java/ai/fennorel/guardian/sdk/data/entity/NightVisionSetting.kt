/*
 * Holds a nullable night vision mode; @JvmOverloads gives Java a no-argument constructor.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmOverloads

data class NightVisionSetting @JvmOverloads constructor(
    @SerializedName("mode")
    var mode: String? = null
)
