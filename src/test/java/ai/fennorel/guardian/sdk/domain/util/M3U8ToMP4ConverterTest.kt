/*
 * Tests M3U8ToMP4Converter.convert against a real HLS recording: recording() has ffmpeg encode a
 * fresh 3 s clip into a temporary folder and points a MockWebServer at it, and the converter's
 * result is then read back with ffprobe. run() shells out and fails on a non-zero exit, so ffmpeg
 * and ffprobe must be on the PATH. await() turns the converter's two callbacks into a return
 * value. Each test passes the same callback for success and failure, so the value is either the
 * output (a File or a Uri) or an error string, and the assertions tell them apart by type or by
 * exact text.
 */
package ai.fennorel.guardian.sdk.domain.util

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Converts a 3 s HLS recording, made here by ffmpeg in 1 s segments and served from 127.0.0.1 the
 * way the cloud serves it: the playlist cam.m3u8 has no end tag, and every file asks for the token.
 */
@RunWith(RobolectricTestRunner::class)
class M3U8ToMP4ConverterTest {
    /**
     * Deleted after each test, together with the playlist and segments that recording() writes
     * into it.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Read through a getter, so each use gets the application Robolectric set up for the running
     * test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server, and
     * stop() shuts it down.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /** Serves a recording encoded as [codec] says and returns its playlist's URL. */
    private fun recording(vararg codec: String = arrayOf("libx264")): String {
        val dir = tmp.newFolder()
        // A 64x48 test pattern at 10 fps for 3 s, with a keyframe every 10 frames so that each 1 s
        // segment can start on one. hls_list_size 0 keeps every segment in the playlist, and
        // omit_endlist leaves the end tag out. The segments are named cam0.ts, cam1.ts and so on.
        run(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "3",
            "-c:v", *codec, "-g", "10", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
            "-hls_flags", "omit_endlist", "-hls_segment_filename", "$dir/cam%d.ts", "$dir/cam.m3u8",
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Strips the URL prefix so that playlist and segment names map onto files in dir;
                // a path such as gone/cam.m3u8 maps to a file that does not exist.
                val file = File(dir, request.requestUrl!!.encodedPath.removePrefix("/events/e1/"))
                // The answer is 404 unless the Authorization query parameter is "tok", so segment
                // requests pass only if the converter keeps the token on them.
                return if (request.requestUrl!!.queryParameter("Authorization") != "tok" || !file.exists()) {
                    MockResponse().setResponseCode(404)
                } else MockResponse().setBody(Buffer().write(file.readBytes()))
            }
        }
        // Port 0 lets the OS pick a free port, and the URL below reads it back.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/events/e1/cam.m3u8?Authorization=tok"
    }

    /**
     * Stderr is inherited, so tool errors show in the test log. Stdout is read to the end before
     * waitFor, so a full pipe cannot block the process, and check throws IllegalStateException on
     * a non-zero exit.
     */
    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        return process.inputStream.bufferedReader().readText().also { check(process.waitFor() == 0) }
    }

    /** What ffprobe reads back from an MP4: duration, codec_name, codec_tag_string, width, height. */
    private fun probe(file: File): Map<String, String> = run(
        "ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
        "format=duration:stream=codec_name,codec_tag_string,width,height", "-of", "default=noprint_wrappers=1", file.path,
    ).lines().filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }

    /**
     * The latch's countDown and await give the waiting thread a happens-before edge to the write
     * of result, even when the callback runs on another thread. No callback within 20 s fails with
     * "no callback". The unchecked cast means a wrong type only shows up where the caller uses the
     * value.
     */
    private fun <R> await(block: (done: (R) -> Unit) -> Unit): R {
        val latch = CountDownLatch(1)
        var result: Any? = null
        block { result = it; latch.countDown() }
        check(latch.await(20, TimeUnit.SECONDS)) { "no callback" }
        @Suppress("UNCHECKED_CAST")
        return result as R
    }

    @Test
    fun convertsTheRecordingToAnMp4InTheCache() {
        val result = await<Any> { done -> M3U8ToMP4Converter.convert(context, recording(), done, done) }
        // The message is the result itself, so a failed conversion shows its error string.
        assertTrue("$result", result is File && result.parentFile == context.cacheDir)
        val mp4 = probe(result as File)
        // The 3 s clip must come back as 3 s, within 0.2 s.
        assertEquals(3.0, mp4.getValue("duration").toDouble(), 0.2)
        assertEquals("h264", mp4["codec_name"])
    }

    @Test
    fun aMissingPlaylistOrSegmentGivesTheError() {
        val url = recording()
        // Inserting gone/ makes the playlist request itself 404.
        val gone = url.replace("cam.m3u8", "gone/cam.m3u8")
        assertEquals("Error downloading m3u8 file from $gone", await<Any> { done -> M3U8ToMP4Converter.convert(context, gone, done, done) })
        // The playlist stays but every .ts file is removed, so only the segment downloads fail,
        // and that gives a different message.
        tmp.root.walk().filter { it.name.endsWith(".ts") }.forEach { it.delete() }
        assertEquals("Error Downloading Event", await<Any> { done -> M3U8ToMP4Converter.convert(context, url, done, done) })
    }

    @Test
    fun upscalesSmallVideoAndCopiesHevc() {
        // The vararg replaces the default libx264, and the x265 parameter only quiets the
        // encoder's own logging.
        val url = recording("libx265", "-x265-params", "log-level=error")
        val hevc = await<Any> { done -> M3U8ToMP4Converter.convert(context, url, done, done) } as File
        // Without interpolation the HEVC stream keeps its codec and size at 64x48, tagged hvc1.
        assertEquals(listOf("hevc", "hvc1", "64", "48"), listOf("codec_name", "codec_tag_string", "width", "height").map { probe(hevc)[it] })
        // With interpolation and minimums of 3072 pixels (64*48), 128 wide and 96 high, the output
        // is expected as H.264 at 128x96, twice the source on each side.
        val upscaled = await<Any> { done ->
            M3U8ToMP4Converter.convert(context, url, done, done, shouldInterpolate = true, minMp = 64 * 48, minWidth = 128, minHeight = 96)
        } as File
        assertEquals(listOf("h264", "128", "96"), listOf("codec_name", "width", "height").map { probe(upscaled)[it] })
    }

    /**
     * Android's media provider, as far as the converter uses it: no earlier entry to delete, and a
     * new entry 7. (Robolectric's FakeMediaProvider refuses a delete by selection on the collection,
     * which Android answers with 0.)
     */
    class MediaProvider : ContentProvider() {
        /**
         * Records the selection arguments of the last delete, or null if delete was never called.
         */
        var deleted: List<String>? = null
        var inserted: ContentValues? = null
        override fun onCreate() = true
        /**
         * Always reports 0 rows deleted, as Android does when no earlier entry matches.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0.also { deleted = args?.toList() }
        /**
         * Every insert gets id 7 under the given collection, which is why the test expects that
         * entry URI back.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 7).also { inserted = values }
        override fun getType(uri: Uri): String? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun writesTheMp4IntoAMediaStoreVideo() {
        // Registers this provider under MediaStore.AUTHORITY, so the converter's resolver calls
        // reach it.
        val media = Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val entry = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7)
        val file = File(tmp.root, "entry.mp4") // the entry's content, as openOutputStream writes it
        // Makes openOutputStream on the entry write into file, so the MP4 the converter streams
        // out can be probed afterwards.
        shadowOf(context.contentResolver).registerOutputStream(entry, FileOutputStream(file))
        // This overload takes a display name and a relative path and reports the MediaStore
        // entry's Uri instead of a File.
        val result = await<Any> { done -> M3U8ToMP4Converter.convert(context, recording(), "clip", "Movies/Guardian", done, done) }
        assertEquals(entry, result)
        // The delete is keyed by the file name with .mp4 added and a LIKE pattern that wraps the
        // relative path in %.
        assertEquals(listOf("clip.mp4", "%Movies/Guardian%"), media.deleted)
        // The inserted row keeps the display name without an extension, with mime type video/mp4.
        assertEquals(listOf("clip", "video/mp4", "Movies/Guardian"), listOf("_display_name", "mime_type", "relative_path").map { media.inserted!!.getAsString(it) })
        assertEquals(3.0, probe(file).getValue("duration").toDouble(), 0.2)
    }
}
