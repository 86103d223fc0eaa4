package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

import kotlin.Unit

/**
 * Unit target: the call succeeds or fails, and no payload is read.
 */
internal class CreateProfileResponseType : TypeToken<Unit>()
