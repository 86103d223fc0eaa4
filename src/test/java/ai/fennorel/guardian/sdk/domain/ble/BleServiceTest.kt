/*
 * Drives FennoRel.bleService against CameraStandIn on Robolectric's Bluetooth shadows. The tests
 * cover scan filtering and ordering, pairing type 1 and type 3 cameras through to Wi-Fi
 * configuration, connection failures, timeouts and release. Before each test the adapter is turned
 * on and a callback is registered that turns each event into a string in events. next() takes
 * those strings with a five-second wait, so assertions follow the order in which events arrive.
 * pair runs the shared path from scan to a ready device whose id is CAM-0001, and release runs
 * after every test.
 */
package ai.fennorel.guardian.sdk.domain.ble

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.ble.BleConfig
import ai.fennorel.guardian.sdk.data.entity.ble.WifiNetwork
import ai.fennorel.guardian.sdk.data.enums.Environment
import ai.fennorel.guardian.sdk.data.enums.ServerRegions
import ai.fennorel.guardian.sdk.domain.BleConfigConstants as C
import ai.fennorel.guardian.sdk.domain.Logger
import android.bluetooth.BluetoothManager
import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BleServiceTest : SdkTestBase() {
    private val ble get() = FennoRel.bleService
    private val adapter get() = context.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * True while the LE scanner shadow holds any active scan.
     */
    private val scanning get() = shadowOf(adapter.bluetoothLeScanner).activeScans.isNotEmpty()
    private val events = LinkedBlockingQueue<String>()
    /**
     * The 30-second scan timeout keeps the scan up for the length of a test. Only the timeout test
     * sets short values.
     */
    private val config = BleConfig(scanTimeout = 30_000, connectionTimeout = 5_000)

    @Before
    fun bluetoothOnAndListening() {
        shadowOf(adapter).setEnabled(true)
        ble.registerCallback(object : BleCallback {
            override fun onConnected() { events += "connected" }
            override fun onDeviceConnectionFailed() { events += "failed" }
            override fun onScanStopped() { events += "scanStopped" }
            override fun onDeviceIdReceived(deviceId: String) { events += "id $deviceId" }
            override fun onDeviceReady() { events += "ready" }
            override fun onWifiConfigSent() { events += "sent" }
        })
    }

    @After
    fun releaseTimers() = ble.release()

    private fun next(): String? = events.poll(5, TimeUnit.SECONDS)

    /** Scan, pick the camera from the results, connect and discover it, up to its id. */
    private fun pair(camera: CameraStandIn) {
        ble.startScan(config)
        camera.advertise(-40)
        // single() both requires exactly one result and picks it.
        ble.connectToDevice(ble.scanResults.value.single().device)
        assertEquals("connected", next())
        ble.startServiceDiscovery()
        // Idles the main looper before waiting for the id and ready events.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("id CAM-0001", next())
        assertEquals("ready", next())
        // connectedDID holds the id read from the camera's device-id characteristic.
        assertEquals("CAM-0001", ble.connectedDID)
    }

    /**
     * Waits up to five seconds for wifiNetworks to reach the given size. Size 0 is used to see the
     * list cleared.
     */
    private fun networksOf(size: Int) = runBlocking { withTimeout(5_000) { ble.wifiNetworks.first { it.size == size } } }

    @Test
    fun scanKeepsOneNamedResultPerCameraStrongestFirstThenStops() {
        val alpha = CameraStandIn("Alpha-0002", "00:11:22:33:44:01")
        val beta = CameraStandIn("Beta-0001", "00:11:22:33:44:02")
        ble.startScan(config)
        alpha.advertise(-40)
        beta.advertise(-70)
        // A nameless advertiser is left out of the results, even with the strongest signal.
        CameraStandIn(null, "00:11:22:33:44:03").advertise(-30)
        // Alpha advertising again at -45 replaces its earlier entry rather than adding a second
        // one.
        alpha.advertise(-45)
        assertEquals(listOf("Alpha-0002", "Beta-0001"), ble.scanResults.value.map { it.scanRecord?.deviceName })
        beta.advertise(-48) // same strength level as alpha now: ordered by the name's last 4 characters
        assertEquals(listOf("Beta-0001", "Alpha-0002"), ble.scanResults.value.map { it.scanRecord?.deviceName })

        ble.stopScan()
        assertTrue(!scanning)
    }

    @Test
    fun pairsATypeOneCameraFromScanToWifiConfigThenReleases() {
        val networks = listOf(WifiNetwork("Home", 3, -40), WifiNetwork("Guest", 1, -71))
        val camera = CameraStandIn("Cam-1", "00:11:22:33:44:01", type = 1, networks = networks)
        Logger.init(context, isDebug = true)
        pair(camera)

        ble.sendWifiScanCommand()
        assertEquals(networks, networksOf(2))

        ble.sendWifiConfig("Home", "secret", "key-1", ServerRegions.US, Environment.STAGING)
        assertEquals("sent", next())
        // The expected writes, in order: scan command "1", SSID, password, region "1" for US,
        // session key, and env "2" for STAGING, each on its own characteristic.
        assertEquals(
            listOf(
                C.CHAR_WIFI_SEARCH_SCAN_COMMAND to "1", C.CHAR_WIFI_CONFIG_SSID to "Home",
                C.CHAR_WIFI_CONFIG_PASSWORD to "secret", C.CHAR_WIFI_CONFIG_REGION to "1",
                C.CHAR_WIFI_CONFIG_SESSION_KEY to "key-1", C.CHAR_WIFI_CONFIG_ENV to "2",
            ),
            camera.writes,
        )
        networksOf(0) // release, after the callbacks, ends by clearing the list
        // The single GATT opened in pair has been closed by the time the list is cleared.
        assertTrue(shadowOf(shadowOf(camera.device).bluetoothGatts.single()).isClosed)
        assertTrue(!scanning && ble.scanResults.value.isEmpty())
        assertTrue(ShadowLog.getLogs().none { "secret".toByteArray().toHexString() in it.msg })
    }

    @Test
    fun pairsATypeThreeCameraWithTheListAndConfigInPieces() {
        val networks = listOf(WifiNetwork("Home", 3, -40), WifiNetwork("Neighbour", 2, -80), WifiNetwork("Office", 4, -60))
        val camera = CameraStandIn("Cam-3", "00:11:22:33:44:01", type = 3, networks = networks)
        pair(camera)

        ble.sendWifiScanCommand()
        assertEquals(networks, networksOf(3))

        // The second 12-byte piece ends with the ssid's "}"
        ble.sendWifiConfig("Guest{5GHz}", "pa\"ss", "key-1", ServerRegions.US, Environment.PRODUCTION)
        assertEquals("sent", next())
        // drop(1) skips the scan command, and every remaining write must go to the single write
        // characteristic.
        val pieces = camera.writes.drop(1).onEach { assertEquals(C.CHAR_BROVOTECH_WRITE, it.first) }.map { it.second }
        assertTrue(pieces.all { it.length <= 12 })
        // The pieces join into one JSON object, so the quote in the password and the braces in the
        // SSID survive the split.
        val json = JSONObject(pieces.joinToString(""))
        // Here region "1" stands for US and env "1" for PRODUCTION.
        assertEquals(
            listOf("Guest{5GHz}", "pa\"ss", "key-1", "1", "1"),
            listOf("ssid", "password", "sessionKey", "region", "env").map(json::getString),
        )
    }

    @Test
    fun connectionFailsForANamelessDeviceAndAfterThreeRescansOnADroppedLink() {
        // A device with no name fails without any connected event.
        ble.connectToDevice(CameraStandIn(null, "00:11:22:33:44:09").device)
        assertEquals("failed", next())

        val camera = CameraStandIn("Cam-2", "00:11:22:33:44:01")
        // Four links connect and drop in turn. Only after the fourth drop does "failed" arrive,
        // and a scan is left running.
        repeat(4) {
            ble.connectToDevice(camera.device)
            assertEquals("connected", next())
            camera.dropLink()
        }
        assertEquals("failed", next())
        // Every GATT opened during the retries ends up closed.
        assertTrue(shadowOf(camera.device).bluetoothGatts.all { shadowOf(it).isClosed })
        assertTrue(scanning)
        // No further events are queued, for example no second failure.
        assertNull(events.poll())
    }

    @Test
    fun timeoutsStopTheScanAndFailASilentConnection() {
        // The 200 ms timeouts let both the scan stop and the connection failure arrive well within
        // next()'s five-second wait.
        ble.startScan(BleConfig(scanTimeout = 200, connectionTimeout = 200))
        assertEquals("scanStopped", next())
        assertTrue(!scanning)

        // With answers = false the camera never reports a connection, so only the connection
        // timeout can end the attempt.
        ble.connectToDevice(CameraStandIn("Cam-2", "00:11:22:33:44:01", answers = false).device)
        assertEquals("failed", next())
    }

    @Test
    fun releaseClosesTheLinkAndDropsTheCallbacks() {
        val camera = CameraStandIn("Cam-2", "00:11:22:33:44:01")
        pair(camera)

        // release runs while the link is still up. Afterwards the state change from dropLink
        // reaches no callback, so nothing arrives within 300 ms.
        ble.release()
        assertTrue(shadowOf(shadowOf(camera.device).bluetoothGatts.single()).isClosed)
        assertTrue(!scanning && ble.scanResults.value.isEmpty())
        camera.dropLink()
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
    }
}
