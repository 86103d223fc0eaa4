package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

import kotlin.Unit

/**
 * Unit as the target means the response body carries no data.
 */
internal class ArmNvrSystemResponseType : TypeToken<Unit>()
