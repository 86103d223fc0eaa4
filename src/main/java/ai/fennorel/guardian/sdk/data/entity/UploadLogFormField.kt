/*
 * Carries the fields of an S3-style presigned POST form.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * SerializedName keeps the exact X-Amz-* names, which contain hyphens and so cannot be Kotlin
 * property names, while key and policy need no annotation.
 */
data class UploadLogFormField(
                            @SerializedName("X-Amz-Algorithm")
                            val xAmzAlgorithm: String,
                            @SerializedName("X-Amz-Credential")
                            val xAmzCredential: String,
                            @SerializedName("X-Amz-Date")
                            val xAmzDate: String,
                            @SerializedName("X-Amz-Signature")
                            val xAmzSignature: String,
                            val key: String,
                            val policy: String
)
