package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.AiDetection
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.CloudSetting
import ai.fennorel.guardian.sdk.data.entity.Device
import ai.fennorel.guardian.sdk.data.entity.DeviceModel
import ai.fennorel.guardian.sdk.data.entity.DeviceSetting
import ai.fennorel.guardian.sdk.data.entity.LatestFirmware
import ai.fennorel.guardian.sdk.data.entity.Notification
import ai.fennorel.guardian.sdk.data.entity.PairingSession
import ai.fennorel.guardian.sdk.data.entity.PairingStatusResponse
import ai.fennorel.guardian.sdk.data.entity.TimezoneSettings
import ai.fennorel.guardian.sdk.data.entity.cluster.Cluster
import ai.fennorel.guardian.sdk.data.entity.cluster.DeviceCluster
import ai.fennorel.guardian.sdk.data.entity.cluster.UpdateClusterAttribute
import ai.fennorel.guardian.sdk.data.entity.cluster.isInPrivacyMode
import ai.fennorel.guardian.sdk.data.entity.request.AiSettingsRequest
import ai.fennorel.guardian.sdk.data.entity.request.MoveRequest
import ai.fennorel.guardian.sdk.data.entity.request.PairingSessionRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateClusterAttributeRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateClusterRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateDeviceSettingRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateFirmwareRequest
import ai.fennorel.guardian.sdk.data.entity.response.ActivityZonesResponse
import ai.fennorel.guardian.sdk.data.entity.response.FirmwareUpdateStatusResponse
import ai.fennorel.guardian.sdk.data.entity.response.LatestFirmwareVersionResponse
import ai.fennorel.guardian.sdk.domain.interfaces.DeviceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceServiceTest : SdkTestBase() {
    /**
     * A getter, so each use reads FennoRel.deviceServices afresh instead of holding a service
     * captured before the test's setup.
     */
    private val service: DeviceService get() = FennoRel.deviceServices

    /** Runs a job whose onSuccess takes a value; fails on onError. */
    private fun <T> ok(job: DeviceService.((T) -> Unit, (ApiError) -> Unit) -> Unit): T {
        // Both callbacks feed the same done, so the result is whichever arrives first: a value or
        // an ApiError.
        val got = await<Any?> { done -> service.job({ done(it) }, { done(it) }) }
        // An ApiError here means onError fired, so the test fails with that error in its message
        // rather than with a confusing cast failure.
        if (got is ApiError) throw AssertionError("onError: $got")
        // Erasure makes this cast unchecked; a wrong T only surfaces when the caller uses the
        // value.
        @Suppress("UNCHECKED_CAST") return got as T
    }

    /** Runs a job whose onSuccess takes nothing; gives Unit on success, else the ApiError. */
    private fun done(job: DeviceService.(() -> Unit, (ApiError) -> Unit) -> Unit): Any? =
        await { done -> service.job({ done(Unit) }, { done(it) }) }

    /** The request sent to atlas/spaces/s1/<path>: "METHOD body". */
    private fun sent(method: String, path: String) =
        cloud.last(method, "atlas/spaces/s1/$path")!!.let { "${it.method} ${it.body}".trim() }

    @Test
    fun getDevicesGivesThePageItems() {
        // getDevices answers a paged object, and only its items array reaches onSuccess as a list.
        cloud.route("GET", "atlas/spaces/s1/devices", """{"items":[$DEVICE],"total_count":1}""")
        assertEquals(listOf("Porch"), ok<List<Device>> { s, e -> getDevices("s1", s, e) }.map { it.name })
        // A callback that throws ends its own call alone: the next call still answers
        await<Unit> { done -> service.getDevices("s1", { done(Unit); throw IllegalStateException("app fault") }, {}) }
        // A second identical call shows the service still answers after the callback above threw
        // once it had reported.
        assertEquals(listOf("Porch"), ok<List<Device>> { s, e -> getDevices("s1", s, e) }.map { it.name })
    }

    @Test
    fun getDevice() {
        cloud.route("GET", "atlas/spaces/s1/devices/d1", DEVICE)
        // DEVICE nests PRIVACY in its clusters, so the parsed device has one cluster with id
        // PrivacyMode and a device_state of Online.
        val device = ok<Device> { s, e -> getDevice("s1", "d1", s, e) }
        assertEquals("Online", device.deviceState.status)
        assertEquals("PrivacyMode", device.clusters!!.single().id)
    }

    @Test
    fun getDeviceModel() {
        // The Wi-Fi bands sit under model_details.properties.wifi_band and are read as
        // modelDetail.properties.wifiBand.
        cloud.route("GET", "atlas/spaces/s1/device-registry/d1",
            """{"did":"d1","model_id":"m1","model_name":"Cam","model_details":{"properties":{"wifi_band":["2.4G"]}}}""")
        val model = ok<DeviceModel> { s, e -> getDeviceModel("s1", "d1", s, e) }
        assertEquals(listOf("2.4G"), model.modelDetail.properties!!.wifiBand)
    }

    @Test
    fun updateDeviceInfo() {
        // Only the fields set on UpdateDeviceRequest go into the body, in snake_case; name alone
        // gives {"name":"Gate"}.
        val device = ok<Device> { s, e -> updateDeviceInfo("s1", "d1", UpdateDeviceRequest(name = "Gate"), s, e) }
        assertEquals("""PATCH {"name":"Gate"}""", sent("PATCH", "devices/d1"))
        assertEquals("Gate", device.name)
    }

    @Test
    fun deleteDevice() {
        cloud.route("DELETE", "atlas/spaces/s1/devices/d1", "{}")
        // deleteDevice's onSuccess takes nothing, so done turns it into Unit.
        assertEquals(Unit, done { s, e -> deleteDevice("s1", "d1", s, e) })
        assertEquals("DELETE", sent("DELETE", "devices/d1"))
    }

    @Test
    fun getDeviceSetting() {
        cloud.route("GET", "atlas/spaces/s1/devices/d1/settings", """{"id":"d1","fw_version":"1.0","privacy_mode":true}""")
        // fw_version maps to fwVersion, and the extra privacy_mode key in the answer does not stop
        // the parse.
        assertEquals("1.0", ok<DeviceSetting> { s, e -> getDeviceSetting("s1", "d1", s, e) }.fwVersion)
    }

    @Test
    fun updateDeviceSetting() {
        // isInPrivacyMode is sent as privacy_mode; the test expects the returned setting to report
        // it as true.
        val request = UpdateDeviceSettingRequest(isInPrivacyMode = true)
        val setting = ok<DeviceSetting> { s, e -> updateDeviceSetting("s1", "d1", request, s, e) }
        assertEquals("""PATCH {"privacy_mode":true}""", sent("PATCH", "devices/d1/settings"))
        assertTrue(setting.isInPrivacyMode)
    }

    @Test
    fun getDeviceSettingsAsksForAllIdsInOneQuery() {
        // Several ids go into a single device_ids parameter joined by commas: d1 and d2 give
        // device_ids=d1,d2. The answer is a bare JSON array.
        cloud.route("GET", "atlas/spaces/s1/devices/settings", """[{"id":"d1"},{"id":"d2"}]""")
        val settings = ok<List<DeviceSetting>> { s, e -> getDeviceSettings("s1", listOf("d1", "d2"), s, e) }
        assertEquals(listOf("d1", "d2"), settings.map { it.id })
        assertEquals("device_ids=d1,d2", cloud.last("GET", "atlas/spaces/s1/devices/settings")!!.query)
    }

    @Test
    fun updateDeviceLightMode() {
        // The Boolean is wrapped as {"light":true} and sent to the light sub-path of the settings.
        ok<DeviceSetting> { s, e -> updateDeviceLightMode("s1", "d1", true, s, e) }
        assertEquals("""PATCH {"light":true}""", sent("PATCH", "devices/d1/settings/light"))
    }

    @Test
    fun ptzMove() {
        // MoveRequest(10, -5) holds pan then tilt, and non_stop is sent with its false default
        // even though it is not passed.
        assertEquals(Unit, done { s, e -> ptzMove("s1", "d1", MoveRequest(10, -5), s, e) })
        assertEquals("""POST {"pan":10,"tilt":-5,"non_stop":false}""", sent("POST", "devices/d1/ptz/move"))
    }

    @Test
    fun stopPTZ() {
        // Commands without a request object send a POST with an empty body, which sent trims down
        // to the method alone.
        assertEquals(Unit, done { s, e -> stopPTZ("s1", "d1", s, e) })
        assertEquals("POST", sent("POST", "devices/d1/ptz/stop"))
    }

    @Test
    fun resetPTZ() {
        assertEquals(Unit, done { s, e -> resetPTZ("s1", "d1", s, e) })
        assertEquals("POST", sent("POST", "devices/d1/ptz/reset"))
    }

    @Test
    fun wakeUpDevice() {
        assertEquals(Unit, done { s, e -> wakeUpDevice("s1", "d1", s, e) })
        assertEquals("POST", sent("POST", "devices/d1/mcu/wakeup"))
    }

    @Test
    fun isDeviceAwakeWakesThenFindsTheDeviceOnline() {
        cloud.route("GET", "atlas/spaces/s1/devices/d1", DEVICE)
        // isDeviceAwake posts the wakeup first, then reads the device; the device route answers
        // Online, so onSuccess fires.
        assertEquals(Unit, done { s, e -> isDeviceAwake("s1", "d1", s, e) })
        // substringAfter keeps what follows devices/d1/, or gives d1 when that prefix is absent,
        // so the device read shows as GET d1.
        assertEquals(listOf("POST mcu/wakeup", "GET d1"),
            cloud.requests.map { "${it.method} ${it.path.substringAfter("devices/d1/", "d1")}" })
    }

    @Test
    fun getLatestFirmwareVersion() {
        cloud.route("GET", "atlas/spaces/s1/devices/d1/latest-firmware-version", """{"fw_version":"2.0"}""")
        // In this answer fw_version is read as version.
        assertEquals("2.0", ok<LatestFirmwareVersionResponse> { s, e -> getLatestFirmwareVersion("s1", "d1", s, e) }.version)
    }

    @Test
    fun getLatestFirmwareForAllDevices() {
        // current_fw_version, latest_version and min_supported sit under cpu_firmware;
        // latest_version is read as latestFwVersion.
        cloud.route("GET", "atlas/spaces/s1/devices/latest-firmware",
            """[{"did":"d1","cpu_firmware":{"current_fw_version":"1.0","latest_version":"2.0","min_supported":"0.9"}}]""")
        val firmware = ok<List<LatestFirmware>> { s, e -> getLatestFirmwareForAllDevices("s1", s, e) }
        assertEquals("2.0", firmware.single().cpuFirmware.latestFwVersion)
    }

    @Test
    fun updateFirmware() {
        assertEquals(Unit, done { s, e -> updateFirmware("s1", "d1", UpdateFirmwareRequest("2.0"), s, e) })
        // The target version goes into the body as fw_version and is posted to the ota path.
        assertEquals("""POST {"fw_version":"2.0"}""", sent("POST", "devices/d1/ota"))
    }

    @Test
    fun getFirmwareUpdateStatus() {
        cloud.route("GET", "atlas/spaces/s1/devices/d1/ota-update", """{"status":"Downloading"}""")
        assertEquals("Downloading", ok<FirmwareUpdateStatusResponse> { s, e -> getFirmwareUpdateStatus("s1", "d1", s, e) }.status)
    }

    @Test
    fun formatSDCard() {
        assertEquals(Unit, done { s, e -> formatSDCard("s1", "d1", s, e) })
        assertEquals("POST", sent("POST", "devices/d1/sdcard/format"))
    }

    @Test
    fun createPairingSession() {
        cloud.route("POST", "atlas/spaces/s1/pairing-session", """{"session_key":"k1","region":"US"}""")
        // TimezoneSettings takes an id and a format, which are sent as id and tz_format inside
        // timezone_settings.
        val request = PairingSessionRequest(TimezoneSettings("UTC", "UTC+0"))
        assertEquals("k1", ok<PairingSession> { s, e -> createPairingSession("s1", request, s, e) }.sessionKey)
        assertEquals("""POST {"timezone_settings":{"id":"UTC","tz_format":"UTC+0"}}""", sent("POST", "pairing-session"))
    }

    @Test
    fun getPairingSessionStatus() {
        cloud.route("GET", "atlas/spaces/s1/pairing-session/k1", """{"device_id":"d1","expired":false,"status":"Paired"}""")
        // device_id is read as deviceId; expired and status come in the same answer.
        assertEquals("d1", ok<PairingStatusResponse> { s, e -> getPairingSessionStatus("s1", "k1", s, e) }.deviceId)
    }

    @Test
    fun getDeviceCluster() {
        cloud.route("GET", "atlas/spaces/s1/devices/d1/clusters", """{"device_id":"d1","clusters":[$PRIVACY]}""")
        val cluster = ok<DeviceCluster> { s, e -> getDeviceCluster("s1", "d1", s, e) }
        assertEquals("d1", cluster.deviceId)
        // The test expects isInPrivacyMode to be true for the PRIVACY cluster, whose bool
        // PrivacyMode attribute holds the value true.
        assertTrue(cluster.isInPrivacyMode())
    }

    @Test
    fun updateCluster() {
        cloud.route("PATCH", "atlas/spaces/s1/devices/d1/clusters/PrivacyMode", PRIVACY)
        // Each UpdateClusterAttribute becomes an attribute_id and value pair inside an attributes
        // array, PATCHed to the cluster's path.
        val request = UpdateClusterRequest(listOf(UpdateClusterAttribute("PrivacyMode", true)))
        assertEquals("PrivacyMode", ok<Cluster> { s, e -> updateCluster("s1", "d1", "PrivacyMode", request, s, e) }.id)
        assertEquals("""PATCH {"attributes":[{"attribute_id":"PrivacyMode","value":true}]}""",
            sent("PATCH", "devices/d1/clusters/PrivacyMode"))
    }

    @Test
    fun updateClusterAttribute() {
        // The cluster id and the attribute id fill two separate path segments, and both are
        // PrivacyMode here.
        val path = "devices/d1/clusters/PrivacyMode/attributes/PrivacyMode"
        cloud.route("PATCH", "atlas/spaces/s1/$path", PRIVACY)
        val request = UpdateClusterAttributeRequest(true)
        assertEquals("PrivacyMode",
            ok<Cluster> { s, e -> updateClusterAttribute("s1", "d1", "PrivacyMode", "PrivacyMode", request, s, e) }.id)
        assertEquals("""PATCH {"value":true}""", sent("PATCH", path))
    }

    @Test
    fun getCloudSettings() {
        cloud.route("GET", "atlas/spaces/s1/devices/d1/cloud-settings",
            """{"cloud_ai_detections":{"person":true},"edge_ai_detections":{},"notifications":{"mute":false}}""")
        // cloud_ai_detections maps to cloudAiDetections, and an empty edge_ai_detections object
        // still parses.
        assertEquals(true, ok<CloudSetting> { s, e -> getCloudSettings("s1", "d1", s, e) }.cloudAiDetections.person)
    }

    @Test
    fun updateAiSettings() {
        // Only the edge AI part is set, so the body holds an edge_ai key and no cloud_ai key.
        val request = AiSettingsRequest(edgeAi = AiDetection(person = true))
        assertEquals(Unit, done { s, e -> updateAiSettings("s1", "d1", request, s, e) })
        assertEquals("""PATCH {"edge_ai":{"person":true}}""", sent("PATCH", "devices/d1/cloud-settings/ai-detections"))
    }

    @Test
    fun updateNotificationSettings() {
        // The Notification is sent as the whole body, {"mute":true}.
        assertEquals(Unit, done { s, e -> updateNotificationSettings("s1", "d1", Notification(mute = true), s, e) })
        assertEquals("""PATCH {"mute":true}""", sent("PATCH", "devices/d1/cloud-settings/notifications"))
    }

    @Test
    fun getActivityZones() {
        // cluster_devices reuse the cluster shape; non_cluster_devices are read as
        // nonClusterZones, each with its motion_zones list.
        cloud.route("GET", "atlas/spaces/s1/security/profiles/activity-zones",
            """{"cluster_devices":[$PRIVACY],"non_cluster_devices":[{"motion_zone_enabled":true,"motion_zones":[1,2]}]}""")
        val zones = ok<ActivityZonesResponse> { s, e -> getActivityZones("s1", s, e) }
        assertEquals(listOf(1, 2), zones.nonClusterZones.single().motionZones)
    }

    @Test
    fun updateMotionDetection() {
        // The motion flag goes to the same ai-detections path as updateAiSettings, nested as
        // cloud_ai.motion.
        assertEquals(Unit, done { s, e -> updateMotionDetection("s1", "d1", true, s, e) })
        assertEquals("""PATCH {"cloud_ai":{"motion":true}}""", sent("PATCH", "devices/d1/cloud-settings/ai-detections"))
    }

    @Test
    fun errorAnswersReachOnError() {
        assertEquals(ApiError("404", "No route for GET /atlas/spaces/s1/devices/d1"),
            done { _, e -> getDevice("s1", "d1", { error("no error") }, e) })
        cloud.route("POST", "atlas/spaces/s1/devices/d1/ptz/move", """{"code":"40001","message":"Busy"}""", status = 400)
        // A 400 answer with code and message JSON passes those two fields through as the ApiError.
        assertEquals(ApiError("40001", "Busy"), done { s, e -> ptzMove("s1", "d1", MoveRequest(1, 1), s, e) })
        cloud.route("GET", "atlas/spaces/s1/devices/d1/clusters", "", status = 500)
        // An empty body on a 500 still gives an ApiError, with code 500.
        assertEquals("500", (done { _, e -> getDeviceCluster("s1", "d1", { error("no error") }, e) } as ApiError).code)
        cloud.route("POST", "atlas/spaces/s1/devices/d1/mcu/wakeup", """{"code":"40401","message":"Gone"}""", status = 404)
        // When the wakeup step of isDeviceAwake fails, its error reaches onError with the server's
        // code and message.
        assertEquals(ApiError("40401", "Gone"), done { s, e -> isDeviceAwake("s1", "d1", s, e) })
    }

    companion object {
        /**
         * A single cluster with one bool PrivacyMode attribute set to true, spliced into DEVICE
         * and into several route answers.
         */
        const val PRIVACY =
            """{"device_id":"d1","id":"PrivacyMode","attributes":[{"id":"PrivacyMode","type":"bool","property":{"value":true}}]}"""
        /**
         * DEVICE embeds PRIVACY in clusters, and its device_state reports Online with privacy_mode
         * false.
         */
        const val DEVICE = """{"id":"d1","name":"Porch","space_id":"s1","power_source":"Battery",
            "cluster_group_version":"v1","device_state":{"status":"Online","privacy_mode":false},"clusters":[$PRIVACY]}"""
    }
}
