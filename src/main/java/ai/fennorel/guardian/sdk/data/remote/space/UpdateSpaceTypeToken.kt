package ai.fennorel.guardian.sdk.data.remote.space

import ai.fennorel.guardian.sdk.data.entity.Space

import com.google.gson.reflect.TypeToken

/**
 * Subclassed so Gson can read Space as the response type at runtime.
 */
class UpdateSpaceTypeToken : TypeToken<Space>()
