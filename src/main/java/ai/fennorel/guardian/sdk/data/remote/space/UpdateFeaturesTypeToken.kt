package ai.fennorel.guardian.sdk.data.remote.space

import com.google.gson.reflect.TypeToken

/**
 * Subclassed so Gson can read Unit as the response type at runtime.
 */
class UpdateFeaturesTypeToken : TypeToken<Unit>()
