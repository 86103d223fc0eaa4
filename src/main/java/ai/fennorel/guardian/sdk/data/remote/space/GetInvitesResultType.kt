package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.Invitations

import com.google.gson.reflect.TypeToken

/**
 * GSON [TypeToken] definition for parsing the invites response as a list.
 */
private class GetInvitesResultType : TypeToken<List<Invitations>>()
