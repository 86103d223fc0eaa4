package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse

import com.google.gson.reflect.TypeToken

/**
 * Type token for parsing the get profile response.
 **/
class SecurityRepositoryGetProfileParse : TypeToken<SecurityProfileResponse>()
