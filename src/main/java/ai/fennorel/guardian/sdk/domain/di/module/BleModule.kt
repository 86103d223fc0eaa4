/*
 * Registers BleServiceImpl in a DI module, passing it the Context captured when getBleModule is
 * called.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.domain.ble.BleServiceImpl
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module

import android.content.Context

fun getBleModule(context: Context): Module {
    return module {
        single { BleServiceImpl(context) }
    }
}
