package ai.fennorel.guardian.sdk.data.remote.space

import com.google.gson.reflect.TypeToken

/**
 * GSON [TypeToken] for parsing the create-invite response.
 */
private class CreateInviteResultType : TypeToken<Unit>()
