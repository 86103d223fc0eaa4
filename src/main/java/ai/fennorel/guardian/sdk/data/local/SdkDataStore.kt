package ai.fennorel.guardian.sdk.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File

internal val partnerId = stringPreferencesKey("partner_id")
internal val clientId = stringPreferencesKey("client_id")
internal val deviceId = stringPreferencesKey("device_id")
internal val token = stringPreferencesKey("token")
internal val isThirdPartyLogin = booleanPreferencesKey("is_third_party_login")

// DataStore allows one active store per file, so each file's store is kept for the process.
private val dataStores = HashMap<String, DataStore<Preferences>>()

internal fun Context.getSdkDataStore(): DataStore<Preferences> {
    val file = File(applicationContext.filesDir, "datastore/fennorel_sdk.preferences_pb")
    return synchronized(dataStores) {
        dataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
    }
}
