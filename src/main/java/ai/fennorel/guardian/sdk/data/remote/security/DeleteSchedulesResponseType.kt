package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

import kotlin.Unit

/**
 * Unit result: only success or failure matters, with no body to map.
 */
internal class DeleteSchedulesResponseType : TypeToken<Unit>()
