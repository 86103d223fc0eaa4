/*
 * Checks that values saved through one SdkDataSource are read by a second instance over the same
 * storage. It also checks that clear removes only the token and the third-party flag, leaving the
 * partner, client and device ids. The injector is started with only a context binding before
 * either source is built, and it is reset after the test.
 */
package ai.fennorel.guardian.sdk.data.local

import ai.fennorel.guardian.sdk.domain.di.core.module
import ai.fennorel.guardian.sdk.domain.di.core.resetInjector
import ai.fennorel.guardian.sdk.domain.di.core.startInjector
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkDataSourceTest {
    @After
    fun tearDown() = resetInjector()

    @Test
    fun valuesAreKeptAndClearRemovesOnlyTokenAndThirdPartyFlag() {
        val context: Context = RuntimeEnvironment.getApplication()
        startInjector { modules(module { single { context } }) }
        val dataSource = SdkDataSource()
        // A fresh source reports false for the third-party flag before anything has been saved.
        assertFalse(dataSource.getIsThirdPartyLogin())

        dataSource.savePartnerId("partner")
        dataSource.saveClientId("client")
        dataSource.saveDeviceId("device")
        dataSource.saveToken("token")
        dataSource.saveIsThirdPartyLogin(true)
        // a second source over the same file reads what the first wrote
        val other = SdkDataSource()
        assertEquals("token", other.getToken())
        assertTrue(other.getIsThirdPartyLogin())

        // clear is called on the first instance, and the second sees the removal at once.
        dataSource.clear()
        assertNull(other.getToken())
        assertFalse(other.getIsThirdPartyLogin())
        assertEquals("partner", other.getPartnerId())
        assertEquals("client", other.getClientId())
        assertEquals("device", other.getDeviceId())
    }
}
