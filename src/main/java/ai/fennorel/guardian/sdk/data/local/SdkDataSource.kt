/*
 * Keeps SDK session values (partner id, client id, token, device id and a third-party-login flag)
 * in the Preferences DataStore returned by getSdkDataStore. Every method wraps its suspending
 * DataStore call in runBlocking, so the calling thread waits until the edit commits or the first
 * snapshot is read. The Context is resolved lazily, so the injector must hold a Context before the
 * first call.
 */
package ai.fennorel.guardian.sdk.data.local

import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking

class SdkDataSource {
    // Resolved from the injector under the class name of Context
    private val context: Context by lazy { InjectorImpl.get<Context>(Context::class.java.name) }

    internal fun savePartnerId(id: String) {
        runBlocking {
            context.getSdkDataStore().edit {
                it[partnerId] = id
            }
        }
    }

    internal fun saveClientId(id: String) {
        runBlocking {
            context.getSdkDataStore().edit {
                it[clientId] = id
            }
        }
    }

    internal fun getPartnerId(): String? = runBlocking {
        // firstOrNull reads only the current snapshot and yields null when the key was never
        // saved.
        return@runBlocking context.getSdkDataStore().data.firstOrNull()?.get(partnerId)
    }

    internal fun getClientId(): String? = runBlocking {
        return@runBlocking context.getSdkDataStore().data.firstOrNull()?.get(clientId)
    }

    fun saveToken(idToken: String) {
        runBlocking {
            context.getSdkDataStore().edit {
                it[token] = idToken
            }
        }
    }

    fun getToken(): String? = runBlocking {
        return@runBlocking context.getSdkDataStore().data.firstOrNull()?.get(token)
    }

    fun saveDeviceId(id: String) {
        runBlocking {
            context.getSdkDataStore().edit {
                it[deviceId] = id
            }
        }
    }

    fun getDeviceId(): String? = runBlocking {
        return@runBlocking context.getSdkDataStore().data.firstOrNull()?.get(deviceId)
    }

    fun saveIsThirdPartyLogin(status: Boolean) {
        runBlocking {
            context.getSdkDataStore().edit {
                it[isThirdPartyLogin] = status
            }
        }
    }

    fun getIsThirdPartyLogin(): Boolean = runBlocking {
        // An unsaved flag reads as false.
        return@runBlocking context.getSdkDataStore().data.firstOrNull()?.get(isThirdPartyLogin)
            ?: false
    }

    /**
     * Removes only the token and login flag, so afterwards getToken returns null while the saved
     * partner, client and device ids remain.
     */
    fun clear() {
        runBlocking {
            context.getSdkDataStore().edit {
                it.remove(token)
                it.remove(isThirdPartyLogin)
            }
        }
    }
}
