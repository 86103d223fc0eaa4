package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

import kotlin.Unit

/**
 * Subclassing preserves the Unit type argument, which would otherwise be erased.
 */
internal class DeleteNvrRespondingPartyResponseType : TypeToken<Unit>()
