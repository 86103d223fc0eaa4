package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.Space

import com.google.gson.reflect.TypeToken

/**
 * GSON [TypeToken] definition for parsing the create-space response.
 */
private class CreateSpaceResultType : TypeToken<Space>()
