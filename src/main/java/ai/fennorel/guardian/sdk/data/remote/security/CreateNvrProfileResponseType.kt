package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

import kotlin.Unit

/**
 * A subclass is required because TypeToken captures its type from the superclass.
 */
internal class CreateNvrProfileResponseType : TypeToken<Unit>()
