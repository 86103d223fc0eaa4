/*
 * Checks FennoRel.faceServices: listing faces with their storage token, creating a face record,
 * uploading angle images, renaming and deleting. Most tests use the shared await. Uploads report
 * through the main dispatcher, so pumpingMain idles the Robolectric main looper while it waits.
 * The upload tests check per-image headers, the thumbnail path in the cache, progress counts, and
 * that a failed angle stops the rest.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.Face
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFaceRequest
import ai.fennorel.guardian.sdk.data.entity.response.CreateFaceResponse
import ai.fennorel.guardian.sdk.data.enums.FaceAngles
import ai.fennorel.guardian.stubs.CloudStandIn
import android.graphics.Bitmap
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

class FaceServiceTest : SdkTestBase() {
    private val faces get() = FennoRel.faceServices

    override fun routes(cloud: CloudStandIn) {
        cloud.route("GET", "apollo/spaces/s1/faces", """{
            "authorization_token": "b2-token",
            "items": [{"id": "f1", "name": "Ada", "thumbnail_name": "CENTER.jpg"}]
        }""")
        cloud.route("PATCH", "apollo/spaces/s1/faces/f1", """{
            "id": "f1", "name": "Ada L."
        }""")
    }

    private fun call(block: (done: (Any) -> Unit) -> Unit): Any = await(block = block)

    @Test
    fun getFaces() {
        // getFaces' onSuccess receives the token and the list separately, so they are paired for
        // one comparison.
        val got = call { done -> faces.getFaces("s1", { token, list -> done(token to list) }, done) }
        assertEquals("b2-token" to listOf(Face("f1", "Ada", thumbnail = "CENTER.jpg")), got)
        // The listing request asks for the token with include_token=true.
        assertEquals("include_token=true", cloud.last("GET", "apollo/spaces/s1/faces")!!.query)
    }

    @Test
    fun createFace() {
        cloud.route("POST", "apollo/spaces/s1/faces", """{
            "authorization_token": "b2-token", "face_id": "f2", "name": "Bo", "status": "pending",
            "upload_url": "${cloud.baseUrl}b2/upload", "folder_path": "s1/f2"
        }""")
        val created = call { faces.createFace("s1", "Bo", it, it) } as CreateFaceResponse
        assertEquals(listOf("f2", "s1/f2", cloud.baseUrl + "b2/upload"), listOf(created.faceId, created.folder, created.uploadUrl))
        assertEquals("""{"name":"Bo"}""", cloud.last("POST", "apollo/spaces/s1/faces")!!.body)
    }

    @Test
    fun uploadFaceAnglesSendsEachImageToTheUploadUrl() {
        val counts = CopyOnWriteArrayList<Int>()
        // Two 8x8 bitmaps keyed by angle, LEFT then CENTER; this order sets the upload order
        // checked below.
        val images = mapOf(FaceAngles.LEFT to bitmap(), FaceAngles.CENTER to bitmap())
        val thumbnail = pumpingMain { done ->
            faces.uploadFaceAngles("s1/f2", images, "b2-token", cloud.baseUrl + "b2/upload", { counts += it }, done, done)
        }
        val center = File(context.cacheDir, "CENTER.jpg")
        // The CENTER image is written to the cache as CENTER.jpg, and that path is what onSuccess
        // returns as the thumbnail.
        assertEquals(center.absolutePath, thumbnail)
        // Progress reports how many images have been uploaded so far: 1 after LEFT, 2 after
        // CENTER.
        assertEquals(listOf(1, 2), counts)
        val sent = cloud.requests.filter { it.path == "b2/upload" }
        // Each upload is named folder/ANGLE.jpg in X-Bz-File-Name, for example s1/f2/LEFT.jpg.
        assertEquals(listOf("s1/f2/LEFT.jpg", "s1/f2/CENTER.jpg"), sent.map { it.headers["X-Bz-File-Name"] })
        val last = sent.last().headers
        assertEquals(listOf("b2-token", "image/jpg"), listOf(last["Authorization"], last["Content-Type"]))
        // The SHA-1 header must equal the lowercase hex digest of the JPEG bytes saved for CENTER,
        // so the file on disk and the sent body match.
        val sha1 = MessageDigest.getInstance("SHA-1").digest(center.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(sha1, last["X-Bz-Content-Sha1"])
    }

    @Test
    fun aFailedAngleStopsTheUploadAndIsReportedOnce() {
        // Every upload to b2/upload now answers 401.
        cloud.route("POST", "b2/upload", """{"code":"bad_auth_token"}""", status = 401)
        val images = mapOf(FaceAngles.LEFT to bitmap(), FaceAngles.CENTER to bitmap())
        val error = pumpingMain<Any> { faces.uploadFaceAngles("s1/f2", images, "old", cloud.baseUrl + "b2/upload", {}, it, it) }
        // the one report comes at the end, after the upload stopped
        assertEquals(ApiError("500", "Failed to upload face angles"), error)
        // Only the LEFT upload is made; the failure keeps CENTER from being sent.
        assertEquals(1, cloud.requests.count { it.path == "b2/upload" })
    }

    @Test
    fun updateFace() {
        val updated = call { faces.updateFace("s1", UpdateFaceRequest("f1", "Ada L."), it, it) }
        assertEquals(Face("f1", "Ada L."), updated)
        assertEquals("""{"id":"f1","name":"Ada L."}""", cloud.last("PATCH", "apollo/spaces/s1/faces/f1")!!.body)
    }

    @Test
    fun deleteFace() {
        assertEquals(Unit, call { done -> faces.deleteFace("s1", "f1", { done(Unit) }, done) })
        // A DELETE without a request object sends an empty body.
        assertEquals("", cloud.last("DELETE", "apollo/spaces/s1/faces/f1")!!.body)
        cloud.route("DELETE", "apollo/spaces/s1/faces/f1", """{"code":"40901","message":"Face in use"}""", status = 409)
        // A 409 with code and message becomes that ApiError at onError.
        assertEquals(ApiError("40901", "Face in use"), call { done -> faces.deleteFace("s1", "f1", { done(Unit) }, done) })
    }

    /**
     * Blank ARGB bitmaps are enough, since only the encoded bytes and the file names are checked.
     */
    private fun bitmap() = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    /** Like await, but runs the main looper while waiting: the upload reports through Dispatchers.Main. */
    private fun <R> pumpingMain(block: (done: (R) -> Unit) -> Unit): R {
        // A thread-safe list, because done may be called from another thread while this loop reads
        // it.
        val results = CopyOnWriteArrayList<R>()
        // block only starts the work and returns; results arrive later through done.
        block { results += it }
        val end = System.currentTimeMillis() + 10_000
        // Loops until the first result arrives or ten seconds pass. Each pass runs pending
        // main-looper tasks, then sleeps 5 ms to let background work move on.
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // If nothing arrived within ten seconds, first() throws NoSuchElementException and the
        // test fails.
        return results.first()
    }
}
