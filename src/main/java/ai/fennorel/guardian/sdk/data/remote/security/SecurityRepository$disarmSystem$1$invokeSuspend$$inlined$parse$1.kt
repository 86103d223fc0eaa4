package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the generic argument, which erasure would otherwise drop at runtime.
 */
class DisarmSystemTypeToken : TypeToken<Unit>()
