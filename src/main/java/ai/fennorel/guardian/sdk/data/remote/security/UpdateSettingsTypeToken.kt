package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse
import com.google.gson.reflect.TypeToken

/**
 * Same target type as UpdateProfileTypeToken; subclassing keeps it readable at runtime.
 */
class UpdateSettingsTypeToken: TypeToken<SecurityProfileResponse>()
