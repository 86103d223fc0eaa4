package ai.fennorel.guardian.sdk.data.remote.space

import com.google.gson.reflect.TypeToken

/**
 * GSON [TypeToken] for parsing the acknowledge-invite response.
 */
private class AcknowledgeInviteResultType : TypeToken<Unit>()
