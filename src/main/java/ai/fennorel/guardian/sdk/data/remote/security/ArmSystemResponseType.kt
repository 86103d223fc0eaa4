package ai.fennorel.guardian.sdk.data.remote.security

import com.google.gson.reflect.TypeToken

import kotlin.Unit

/**
 * Keeps Unit as a reified supertype argument that Gson reads at runtime.
 */
internal class ArmSystemResponseType : TypeToken<Unit>()
