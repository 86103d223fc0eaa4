package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.SecurityLiveAlarmResponse
import com.google.gson.reflect.TypeToken

/**
 * Captures SecurityLiveAlarmResponse as the target type for Gson at runtime.
 */
class LiveAlarmTypeToken : TypeToken<SecurityLiveAlarmResponse>()
