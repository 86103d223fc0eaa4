/*
 * Callback interface whose single method returns a token string when asked.
 */
package ai.fennorel.guardian.sdk.data

interface RefreshTokenListener {
    fun updateToken(): String
}
