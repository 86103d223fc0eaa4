/*
 * Checks DeviceCluster's accessors and Device's cluster extensions against JSON parsed with Gson.
 * Attributes that are present read through, and missing ones fall back to per-accessor defaults.
 * Device consults its clusters when cluster_group_version is v1, and uses device_state when the
 * version is v0 or absent. CLUSTERS holds four clusters for device d1, none has no clusters at
 * all, and device() builds a battery-powered Device "d1" from a JSON fragment.
 */
package ai.fennorel.guardian.sdk.data.entity.cluster

import ai.fennorel.guardian.sdk.data.entity.Device
import ai.fennorel.guardian.sdk.data.entity.hasBattery
import ai.fennorel.guardian.sdk.data.entity.isInPrivacyMode
import ai.fennorel.guardian.sdk.data.entity.supportsPTZ
import ai.fennorel.guardian.sdk.data.entity.supportsPrivacyMode
import ai.fennorel.guardian.sdk.data.entity.supportsRSSI
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClusterHelpersTest {
    private val cluster = Gson().fromJson(CLUSTERS, DeviceCluster::class.java)
    private val none = DeviceCluster("d1", emptyList())

    private fun device(json: String) = Gson().fromJson("""{"id":"d1","power_source":"Battery",$json}""", Device::class.java)

    @Test
    fun readPresentAttributes() {
        assertTrue(cluster.supportsMotionDetection())
        assertTrue(cluster.isMotionDetectionEnabled())
        // coolDownPeriod gives the label of the selected enum, not the raw value: "60s" maps to "1
        // minute".
        assertEquals("1 minute", cluster.coolDownPeriod())
        assertEquals(listOf("30s", "60s"), cluster.coolDownPeriodOptions().map { it.enum })
        assertEquals("Auto", cluster.nightVision())
        // nightVisionOptions gives plain enum strings, while coolDownPeriodOptions gives
        // DisplayLabel objects.
        assertEquals(listOf("Auto", "On"), cluster.nightVisionOptions())
        assertTrue(cluster.supportsPan())
        assertFalse(cluster.supportsTilt())
        // PAN is 12.0 in the JSON, and pan() returns it as the Int 12.
        assertEquals(12, cluster.pan())
        assertEquals(-200, cluster.panStep())
        // The raw list [1,"2",3.0,"x"] comes back as [1,2,3]: ints, numeric strings and whole
        // doubles convert, and the non-numeric entry is dropped.
        assertEquals(listOf(1, 2, 3), cluster.activityZones())
        // The map is keyed by cluster id, one entry per cluster.
        assertEquals(setOf("MotionDetection", "NightVision", "PTZ", "BlockActivityZone"), cluster.getClusterMap().keys)
    }

    @Test
    fun readMissingAttributesAsTheirDefaults() {
        assertFalse(none.supportsMotionDetection())
        assertFalse(none.isMotionDetectionEnabled())
        // Defaults differ per accessor: coolDownPeriod gives "", nightVision gives the text
        // "null", coolDownPeriodOptions gives an empty list and motionSensitivityOptions gives
        // null.
        assertEquals("", none.coolDownPeriod())
        assertEquals(emptyList<DisplayLabel>(), none.coolDownPeriodOptions())
        assertNull(none.motionSensitivityOptions())
        assertEquals("null", none.nightVision())
        assertEquals(0, none.pan())
        assertEquals(-4000, none.tiltStep())
        assertEquals(emptyList<Int>(), none.activityZones())
        // This uses cluster, not none. BlockActivityZone exists but holds only its zones
        // attribute, so isActivityZoneEnabled is false even though zones are set.
        assertFalse(cluster.isActivityZoneEnabled())
    }

    @Test
    fun deviceReadsClustersOnlyFromAClusterVersion() {
        val clustered = device(""""cluster_group_version":"v1","device_state":{"privacy_mode":false},"clusters":[$PRIVACY]""")
        // With v1, privacy mode comes from the PrivacyMode cluster's true, not from device_state's
        // false.
        assertEquals(true, clustered.isInPrivacyMode)
        assertEquals(true, clustered.supportsPrivacyMode())
        // There is no PTZ cluster, so supportsPTZ is false. hasBattery follows power_source
        // "Battery".
        assertEquals(false, clustered.supportsPTZ())
        assertTrue(clustered.hasBattery())

        // The loop covers an explicit v0 and a fragment with no version field at all.
        for (v0 in listOf(""""cluster_group_version":"v0",""", "")) {
            val old = device("""$v0"device_state":{"privacy_mode":true},"clusters":[]""")
            // Without a cluster version, device_state's flag is used, and the cluster-based
            // queries give null or false.
            assertEquals(true, old.isInPrivacyMode)
            assertNull(old.supportsPrivacyMode())
            assertFalse(old.supportsRSSI())
        }
    }

    companion object {
        const val PRIVACY = """{"id":"PrivacyMode","attributes":[{"id":"PrivacyMode","type":"bool","property":{"value":true}}]}"""
        const val CLUSTERS = """{"device_id":"d1","clusters":[
            {"device_id":"d1","id":"MotionDetection","attributes":[
              {"id":"MotionDetection","type":"bool","property":{"value":true}},
              {"id":"MotionDetectionCoolDownPeriod","type":"enum","property":{"value":"60s",
                "labels":[{"enum":"30s","label":"30 seconds"},{"enum":"60s","label":"1 minute"}]}}]},
            {"device_id":"d1","id":"NightVision","attributes":[{"id":"NightVisionMode","type":"enum",
              "property":{"value":"Auto","labels":[{"enum":"Auto","label":"Auto"},{"enum":"On","label":"On"}]}}]},
            {"device_id":"d1","id":"PTZ","attributes":[{"id":"PAN","type":"int","property":{"value":12.0,"min":-100,"max":100}}]},
            {"device_id":"d1","id":"BlockActivityZone","attributes":[
              {"id":"BlockActivityZoneZones","type":"list","property":{"value":[1,"2",3.0,"x"]}}]}]}"""
    }
}
