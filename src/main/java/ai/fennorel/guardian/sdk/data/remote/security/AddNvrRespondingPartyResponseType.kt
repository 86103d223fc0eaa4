package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.response.NvrRespondingPartiesResponse

import com.google.gson.reflect.TypeToken

/**
 * Subclassed so Gson can read NvrRespondingPartiesResponse past generic type erasure.
 */
internal class AddNvrRespondingPartyResponseType : TypeToken<NvrRespondingPartiesResponse>()
