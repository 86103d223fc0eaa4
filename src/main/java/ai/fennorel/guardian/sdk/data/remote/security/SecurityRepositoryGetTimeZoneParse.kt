package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.TimeZone

import com.google.gson.reflect.TypeToken

/**
 * Type token for parsing the get time zone response.
 **/
class SecurityRepositoryGetTimeZoneParse : TypeToken<TimeZone>()
