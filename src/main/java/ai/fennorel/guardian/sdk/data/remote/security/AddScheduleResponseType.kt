package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule

import com.google.gson.reflect.TypeToken

/**
 * The anonymous subclass carries SecuritySchedule as the runtime type for parsing.
 */
internal class AddScheduleResponseType : TypeToken<SecuritySchedule>()
