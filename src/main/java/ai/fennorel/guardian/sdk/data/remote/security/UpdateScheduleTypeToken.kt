package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import com.google.gson.reflect.TypeToken

/**
 * Subclassing fixes the type argument so Gson can read it at runtime.
 */
class UpdateScheduleTypeToken: TypeToken<SecuritySchedule>()
