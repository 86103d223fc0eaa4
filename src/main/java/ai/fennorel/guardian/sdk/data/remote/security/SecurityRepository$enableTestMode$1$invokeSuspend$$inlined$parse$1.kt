package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

/**
 * Gson reads the Unit type from this subclass's generic superclass signature.
 */
class EnableTestModeTypeToken : TypeToken<Unit>()
