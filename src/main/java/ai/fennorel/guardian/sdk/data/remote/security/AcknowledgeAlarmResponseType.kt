package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

import kotlin.Unit

/**
 * Subclassing keeps the Unit type argument readable at runtime despite erasure.
 */
internal class AcknowledgeAlarmResponseType : TypeToken<Unit>()
