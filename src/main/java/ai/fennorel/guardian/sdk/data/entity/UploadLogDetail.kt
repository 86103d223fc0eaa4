/*
 * Holds an upload URL plus form fields read from key form_fields.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class UploadLogDetail(val url: String,
                           @SerializedName("form_fields")
                           val formField: UploadLogFormField)
