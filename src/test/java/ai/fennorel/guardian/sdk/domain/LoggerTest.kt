/*
 * Checks that Logger.init deletes older day files in filesDir/logs and that later calls write to
 * today's file. Each line carries its level and tag, and an exception adds its class and message.
 * With isDebug false, lines are still written to the file.
 */
package ai.fennorel.guardian.sdk.domain

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Test
    fun writesTheDayFileAfterInitAndPrunesOldFiles() {
        val context = RuntimeEnvironment.getApplication()
        val logs = File(context.filesDir, "logs").apply { mkdirs() }
        val old = File(logs, "log_2000-01-01.txt").apply { writeText("old") }

        Logger.init(context, isDebug = false)
        // The line reads [DEBUG/Logger], even with withTag chained after d.
        Logger.d("hello").withTag("Test")
        // e takes the tag as its third argument, so this line is written as [ERROR/Net].
        Logger.e(IllegalStateException("boom"), "failed", "Net")

        assertFalse(old.exists())
        // The file name uses yyyy-MM-dd in the default locale, and the expected name is built the
        // same way.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val text = File(logs, "log_$today.txt").readText()
        assertTrue(text, text.contains("[DEBUG/Logger]: hello"))
        assertTrue(text, text.contains("[ERROR/Net]: failed"))
        assertTrue(text, text.contains("IllegalStateException: boom"))
    }
}
