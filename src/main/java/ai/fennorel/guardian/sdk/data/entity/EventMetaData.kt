/*
 * Pairs an auth token and bucket name with an optional device id, each under a snake_case JSON
 * key.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class EventMetaData(
    @SerializedName("auth_token") val authToken: String,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("bucket_name") val bucketName: String
)
