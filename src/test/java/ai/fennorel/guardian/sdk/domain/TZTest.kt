package ai.fennorel.guardian.sdk.domain

import ai.fennorel.guardian.sdk.data.TimeZoneDetail
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class TZTest {
    /**
     * The app's AssetManager with src/main/assets added, as an app that bundles the SDK has them:
     * Robolectric 4.18 takes app assets only from a built resource APK, so they go in as a zip.
     */
    private val assets: AssetManager by lazy {
        val zip = File.createTempFile("assets", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use { out ->
            File("src/main/assets").listFiles()!!.forEach {
                out.putNextEntry(ZipEntry("assets/${it.name}"))
                it.inputStream().use { input -> input.copyTo(out) }
            }
        }
        RuntimeEnvironment.getApplication().assets.apply { addAssetPath(zip.path) }
    }

    @Test
    fun formatsZonesFromTheAssetWithAndWithoutDaylightTime() {
        assertEquals("PST+8PDT,M3.2.0/2,M11.1.0/2", TZ.getTzFormat(assets, "America/Los_Angeles"))
        assertEquals("AEST-10AEDT,M10.1.0/2,M4.1.0/3", TZ.getTzFormat(assets, "Australia/Sydney"))
        assertEquals("IST-5:30", TZ.getTzFormat(assets, "Asia/Kolkata"))
        assertEquals("UTC+0", TZ.getTzFormat(assets, "UTC"))
    }

    @Test
    fun writesALastWeekdayAsWeekFive() {
        // Europe's rules are the last Sunday of March and of October, whatever the year
        assertEquals("CET-1CEST,M3.5.0/2,M10.5.0/3", TZ.getTzFormat(TimeZoneDetail("Europe/Berlin", "CET", "CEST")))
        assertEquals("CET-1CEST,M3.5.0/2,M10.5.0/3", TZ.getTzFormat(assets, "Europe/Berlin"))
    }
}
