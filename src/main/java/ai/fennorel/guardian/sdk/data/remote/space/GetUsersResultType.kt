package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.InvitedSpace

import com.google.gson.reflect.TypeToken

/**
 * GSON [TypeToken] definition for parsing the users response as a list.
 */
private class GetUsersResultType : TypeToken<List<InvitedSpace>>()
