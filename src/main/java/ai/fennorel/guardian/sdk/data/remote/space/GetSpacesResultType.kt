package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.Space

import com.google.gson.reflect.TypeToken

/**
 * GSON [TypeToken] definition for parsing the spaces response as a list.
 */
private class GetSpacesResultType : TypeToken<List<Space>>()
