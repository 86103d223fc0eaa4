package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps the Unit type argument readable at runtime for Gson.
 */
class DisarmNvrSystemTypeToken : TypeToken<Unit>()
