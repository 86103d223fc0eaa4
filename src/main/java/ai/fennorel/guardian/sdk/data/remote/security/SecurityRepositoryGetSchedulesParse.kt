package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.SecurityScheduleResponse

import com.google.gson.reflect.TypeToken

/**
 * Type token for parsing the get schedules response.
 **/
class SecurityRepositoryGetSchedulesParse : TypeToken<SecurityScheduleResponse>()
