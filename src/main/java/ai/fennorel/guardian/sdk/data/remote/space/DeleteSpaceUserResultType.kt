package ai.fennorel.guardian.sdk.data.remote.space

import com.google.gson.reflect.TypeToken

/**
 * GSON [TypeToken] for parsing the delete-space-user response.
 */
private class DeleteSpaceUserResultType : TypeToken<Unit>()
