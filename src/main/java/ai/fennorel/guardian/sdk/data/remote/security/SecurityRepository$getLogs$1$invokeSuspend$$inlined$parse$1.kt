package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.SecurityLogResponse
import com.google.gson.reflect.TypeToken

/**
 * Captures SecurityLogResponse as the runtime target type when Gson parses responses.
 */
class LogsTypeToken : TypeToken<SecurityLogResponse>()
