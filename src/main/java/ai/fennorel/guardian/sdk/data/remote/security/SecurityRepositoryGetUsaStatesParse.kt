package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.State

import com.google.gson.reflect.TypeToken

/**
 * Type token for parsing the get usa states response.
 **/
class SecurityRepositoryGetUsaStatesParse : TypeToken<List<State>>()
