package ai.fennorel.guardian.sdk.data.remote.space

import com.google.gson.reflect.TypeToken

/**
 * GSON [TypeToken] for parsing the delete-invite response.
 */
private class DeleteInviteResultType : TypeToken<Unit>()
