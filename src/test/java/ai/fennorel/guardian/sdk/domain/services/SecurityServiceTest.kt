/*
 * Drives each job of the published SecurityService against CloudStandIn. For each job it checks
 * the method, path, body and query the SDK sent, and the value handed to onSuccess or onError.
 * Tests route only the answers they read back. Jobs whose answer is not routed are still expected
 * to yield a Unit, which assertUnit checks by type. Profiles, NVR profiles and schedules live
 * under atlas/spaces/<id>, while alarms, help and logs live under apollo/spaces/<id>. The last two
 * tests cover a 400 answer that carries the server's error, and a device with no network, where
 * nothing is sent at all.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.SecurityDevice
import ai.fennorel.guardian.sdk.data.entity.SecurityPhoneNumber
import ai.fennorel.guardian.sdk.data.entity.SecuritySchedule
import ai.fennorel.guardian.sdk.data.entity.State
import ai.fennorel.guardian.sdk.data.entity.Time
import ai.fennorel.guardian.sdk.data.entity.TimeZone
import ai.fennorel.guardian.sdk.data.entity.request.DeleteRespondingPartiesRequest
import ai.fennorel.guardian.sdk.data.entity.request.DeleteSecurityScheduleRequest
import ai.fennorel.guardian.sdk.data.entity.request.NvrRespondingPartiesRequest
import ai.fennorel.guardian.sdk.data.entity.request.NvrSecurityProfileRequest
import ai.fennorel.guardian.sdk.data.entity.request.SecurityDeviceRequest
import ai.fennorel.guardian.sdk.data.entity.request.SecurityProfileRequest
import ai.fennorel.guardian.sdk.data.entity.request.TestModeRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateExitDelayRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateSecurityScheduleRequest
import ai.fennorel.guardian.sdk.data.entity.response.NvrRespondingPartiesResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLiveAlarmResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityLogResponse
import ai.fennorel.guardian.sdk.data.entity.response.SecurityProfileResponse
import ai.fennorel.guardian.sdk.data.enums.WeekDay
import ai.fennorel.guardian.sdk.domain.interfaces.SecurityService
import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Base path of space s1. The profile, NVR, schedule, state and time-zone paths below all hang off
 * it.
 */
private const val SPACE = "atlas/spaces/s1"
/**
 * Profile answer shared by GET and PATCH. The first test reads status, exit_delay and space_id
 * back through three different jobs to show the answer was parsed.
 */
private const val PROFILE = """{"space_id":"s1","status":"armed","exit_delay":30}"""
/**
 * One schedule whose days [6,0] the schedule test expects back as SUNDAY then SATURDAY, so day 0
 * is Sunday, 6 is Saturday, and the JSON order is not kept.
 */
private const val SCHEDULE = """{"id":"sc1","days":[6,0],"is_active":true,"time_slot":{"hour":22,"minute":0}}"""

class SecurityServiceTest : SdkTestBase() {

    /** Runs a job of the published SecurityService; returns what onSuccess or onError got. */
    private fun call(job: SecurityService.(ok: (Any?) -> Unit, fail: (ApiError) -> Unit) -> Unit): Any? =
        await { done -> FennoRel.securityServices.job({ done(it) }, { done(it) }) }

    /** Asserts the last request to path had this method, body and (decoded) query. */
    private fun sent(method: String, path: String, body: String = "", query: String = "") {
        // Only the most recent request to the path is checked, so sent must follow the job it
        // verifies. On a miss, the error lists every request seen, which shows a wrong method or
        // path at once.
        val request = cloud.last(method, path)
            ?: throw AssertionError("no $method $path in ${cloud.requests.map { "${it.method} ${it.path}" }}")
        // The body defaults to empty, so jobs that post nothing, such as arm, disarm and
        // send-help, are checked to send no body.
        assertEquals(body, request.body)
        // A null query counts as empty, so requests without parameters match the default.
        assertEquals(query, request.query ?: "")
    }

    /** A Unit job may hand on a Unit that Gson built from the answer, so the type is what counts. */
    private fun assertUnit(result: Any?) = assertTrue("$result", result is Unit)

    @Test
    fun createsGetsAndUpdatesTheProfileAndItsSettings() {
        // GET and PATCH share one answer. POST is left unrouted, because createProfile only needs
        // to succeed with Unit.
        listOf("GET", "PATCH").forEach { cloud.route(it, "$SPACE/security/profiles", PROFILE) }
        cloud.route("PATCH", "$SPACE/security/profiles/settings", PROFILE)
        // Create, update and update-settings all send this same request, so one expected JSON
        // covers all three.
        val request = SecurityProfileRequest(timezone = "UTC", exitDelay = 30)
        // exitDelay goes out as exit_delay, and the fields appear in this order because bodies are
        // compared as strings.
        val json = """{"timezone":"UTC","exit_delay":30}"""

        assertUnit(call { ok, fail -> createProfile("s1", request, ok, fail) })
        sent("POST", "$SPACE/security/profiles", json)
        // Each read-back takes a different field of the same PROFILE answer, which proves the job
        // parsed it rather than just receiving it.
        assertEquals("armed", (call { ok, fail -> getProfile("s1", ok, fail) } as SecurityProfileResponse).status)
        sent("GET", "$SPACE/security/profiles")
        assertEquals(30, (call { ok, fail -> updateProfile("s1", request, ok, fail) } as SecurityProfileResponse).exitDelay)
        sent("PATCH", "$SPACE/security/profiles", json)
        assertEquals("s1", (call { ok, fail -> updateSettings("s1", request, ok, fail) } as SecurityProfileResponse).spaceId)
        sent("PATCH", "$SPACE/security/profiles/settings", json)
    }

    @Test
    fun updatesMonitoredDevices() {
        // The devices answer is a bare JSON array, which the job hands on as a List of
        // SecurityDevice.
        cloud.route("PUT", "$SPACE/security/profiles/devices", """[{"id":"c1","state":"on"}]""")
        assertEquals(
            listOf(SecurityDevice("c1", "on")),
            call { ok, fail -> updateDevices("s1", SecurityDeviceRequest(listOf("c1")), ok, fail) }
        )
        // The ids are wrapped under device_ids.
        sent("PUT", "$SPACE/security/profiles/devices", """{"device_ids":["c1"]}""")
    }

    @Test
    fun sendsOtpAndUpdatesThePhoneNumber() {
        // The OTP is the third field. sendOtp below is built without it, and its body carries no
        // otp key.
        val phone = SecurityPhoneNumber("+1", "5550100", "1234")
        assertUnit(call { ok, fail -> sendOtp("s1", SecurityPhoneNumber("+1", "5550100"), ok, fail) })
        // Sending the OTP goes to a user-level path, not one under the space, even though a space
        // id is passed.
        sent("POST", "atlas/users/phone/send-otp", """{"code":"+1","value":"5550100"}""")
        assertUnit(call { ok, fail -> updatePhoneNumber("s1", phone, ok, fail) })
        // The phone number, with its otp, goes to the profile's responding-party path.
        sent("PATCH", "$SPACE/security/profiles/responding-party/phone-number", """{"code":"+1","value":"5550100","otp":"1234"}""")
    }

    @Test
    fun switchesTestModeAndArmsAndDisarms() {
        assertUnit(call { ok, fail -> enableTestMode("s1", TestModeRequest(true), ok, fail) })
        sent("POST", "$SPACE/security/profiles/test-mode", """{"enable":true}""")
        // Arm and disarm post with no body, and sent checks that the body is empty.
        assertUnit(call { ok, fail -> armSystem("s1", ok, fail) })
        sent("POST", "$SPACE/security/profiles/arm")
        assertUnit(call { ok, fail -> disarmSystem("s1", ok, fail) })
        sent("POST", "$SPACE/security/profiles/disarm")
    }

    @Test
    fun acknowledgesAlarmsSendsHelpAndReadsTheLiveAlarm() {
        // Alarm jobs use apollo paths. Only the live alarm is routed, because acknowledge and
        // send-help only need Unit.
        cloud.route("GET", "apollo/spaces/s1/live-alarm", """{"status":true,"alarm":{"id":"a1"}}""")
        assertUnit(call { ok, fail -> acknowledgeAlarm("s1", "e1", ok, fail) })
        // The event id e1 becomes a path segment before acknowledgment.
        sent("POST", "apollo/spaces/s1/events/e1/acknowledgment")
        assertUnit(call { ok, fail -> sendHelp("s1", ok, fail) })
        sent("POST", "apollo/spaces/s1/send-help")
        val live = call { ok, fail -> getLiveAlarm("s1", ok, fail) } as SecurityLiveAlarmResponse
        assertEquals("a1", live.alarm!!.id)
        // Here status is a boolean, unlike the profile's string status.
        assertTrue(live.status)
    }

    @Test
    fun readsOnePageOfLogsNewestFirst() {
        cloud.route(
            "GET", "apollo/spaces/s1/security-operations",
            """{"items":[{"id":"l1","type":"armed","created_at":1500}],"next_page":"2","total_count":1}"""
        )
        // The arguments 1000, 2000 and 20 are the lower created_at bound, the upper bound and the
        // skip. The page size is not an argument.
        val page = call { ok, fail -> getLogs("s1", 1000, 2000, 20, ok, fail) } as SecurityLogResponse
        // The wire field items is exposed as logs. The routed next_page and total_count are not
        // checked.
        assertEquals("l1", page.logs.single().id)
        // The job builds strict bounds created_at>1000 and created_at<2000, a fixed limit of 100,
        // sort=-created_at for newest first, and skip=20 from its last argument.
        sent("GET", "apollo/spaces/s1/security-operations",
            query = "created_at>1000&created_at<2000&limit=100&sort=-created_at&skip=20")
    }

    @Test
    fun readsUsStatesUsTimeZonesAndThePlacesTimeZone() {
        cloud.route("GET", "$SPACE/usa-states", """[{"code":"CA","name":"California"}]""")
        cloud.route("GET", "$SPACE/usa-timezones", """[{"code":"PST","name":"Pacific"}]""")
        cloud.route("GET", "$SPACE/timezone", """{"code":"PST","name":"Pacific"}""")

        assertEquals(listOf(State("CA", "California")), call { ok, fail -> getUsaStates("s1", ok, fail) })
        assertEquals(listOf(TimeZone("PST", "Pacific")), call { ok, fail -> getUsaTimeZones("s1", ok, fail) })
        // The time is taken in seconds before the call, so the timestamp the job adds can be
        // bounded from below.
        val before = System.currentTimeMillis() / 1000
        assertEquals(TimeZone("PST", "Pacific"), call { ok, fail -> getTimeZone("s1", "37.7", "-122.4", ok, fail) })
        val query = cloud.last("GET", "$SPACE/timezone")!!.query!!
        // Latitude and longitude go out as the strings passed, in that order, before the
        // timestamp.
        assertTrue(query, query.startsWith("latitude=37.7&longitude=-122.4&timestamp="))
        // The timestamp is in seconds and must lie between the two readings. For example, with
        // before=1000 and the call ending at 1001, either 1000 or 1001 passes.
        assertTrue(query, query.substringAfter("timestamp=").toLong() in before..System.currentTimeMillis() / 1000)
    }

    @Test
    fun runsTheNvrProfile() {
        // The NVR jobs use their own nvr-security-profiles path under the space.
        val nvr = "$SPACE/nvr-security-profiles"
        cloud.route("PUT", "$nvr/devices", """[{"id":"c1","state":"on"}]""")
        // Only the devices job and the add-party job return data. The other NVR jobs are left
        // unrouted and are expected to yield Unit.
        cloud.route("POST", "$nvr/responding-parties", """{"success":true}""")

        assertUnit(call { ok, fail -> createNvrProfile("s1", NvrSecurityProfileRequest(timezone = "UTC", deviceId = "n1"), ok, fail) })
        // deviceId goes out as device_id.
        sent("POST", nvr, """{"timezone":"UTC","device_id":"n1"}""")
        assertUnit(call { ok, fail -> armNvrSystem("s1", ok, fail) })
        sent("POST", "$nvr/arm")
        assertUnit(call { ok, fail -> disarmNvrSystem("s1", ok, fail) })
        sent("POST", "$nvr/disarm")
        assertEquals(listOf(SecurityDevice("c1", "on")), call { ok, fail -> updateNvrDevices("s1", SecurityDeviceRequest(listOf("c1")), ok, fail) })
        sent("PUT", "$nvr/devices", """{"device_ids":["c1"]}""")
        // Adding a party hands on the success flag parsed from the answer.
        assertEquals(NvrRespondingPartiesResponse(true), call { ok, fail -> addNvrResponseParty("s1", NvrRespondingPartiesRequest("Ann", "+1", "5550100"), ok, fail) })
        sent("POST", "$nvr/responding-parties", """{"name":"Ann","code":"+1","value":"5550100"}""")
        assertUnit(call { ok, fail -> deleteNvrResponseParty("s1", DeleteRespondingPartiesRequest("+1", "5550100"), ok, fail) })
        // Deleting a party sends a body with DELETE, naming the number by code and value.
        sent("DELETE", "$nvr/responding-parties", """{"code":"+1","value":"5550100"}""")
        assertUnit(call { ok, fail -> updateNvrExitDelay("s1", UpdateExitDelayRequest(45), ok, fail) })
        // The NVR exit delay has its own PATCH path and body.
        sent("PATCH", "$nvr/exit-delay", """{"exit_delay":45}""")
    }

    @Test
    fun listsAddsUpdatesAndDeletesSchedulesWithDaysFromSunday() {
        // Schedules sit under security-profiles/<profile id>, with a hyphen, unlike the
        // security/profiles path of the main profile.
        val schedules = "$SPACE/security-profiles/p1/schedules"
        // The list answer wraps the schedules in items, yet the job hands on a plain List.
        cloud.route("GET", schedules, """{"items":[$SCHEDULE]}""")
        cloud.route("POST", schedules, SCHEDULE)
        cloud.route("PATCH", "$schedules/sc1", SCHEDULE)
        // MONDAY and FRIDAY are expected on the wire as 1 and 5, which matches Sunday being 0 when
        // days are read.
        val request = UpdateSecurityScheduleRequest(Time(22, 0), "UTC", "night", listOf(WeekDay.MONDAY, WeekDay.FRIDAY))
        // The expected key order is days, time_slot, timezone, type. It has to match exactly,
        // since bodies are compared as strings.
        val json = """{"days":[1,5],"time_slot":{"hour":22,"minute":0},"timezone":"UTC","type":"night"}"""

        val listed = call { ok, fail -> getSchedules("s1", "p1", ok, fail) } as List<*>
        // getSelectedDays turns the routed [6,0] into SUNDAY, SATURDAY.
        assertEquals(listOf(WeekDay.SUNDAY, WeekDay.SATURDAY), (listed.single() as SecuritySchedule).getSelectedDays())
        sent("GET", schedules)
        assertEquals("sc1", (call { ok, fail -> addSchedule("s1", "p1", request, ok, fail) } as SecuritySchedule).id)
        sent("POST", schedules, json)
        assertEquals("sc1", (call { ok, fail -> updateSchedule("s1", "p1", "sc1", request, ok, fail) } as SecuritySchedule).id)
        sent("PATCH", "$schedules/sc1", json)
        assertUnit(call { ok, fail -> deleteSchedules("s1", "p1", DeleteSecurityScheduleRequest(listOf("sc1")), ok, fail) })
        // The schedule ids go in a DELETE body under schedule_ids.
        sent("DELETE", schedules, """{"schedule_ids":["sc1"]}""")
    }

    @Test
    fun aRefusedRequestReachesOnErrorWithTheServersError() {
        val refused = """{"code":"40001","message":"No profile"}"""
        // Three jobs with different result types share one failing 400 answer.
        cloud.route("GET", "$SPACE/security/profiles", refused, status = 400)
        cloud.route("PATCH", "$SPACE/security/profiles", refused, status = 400)
        cloud.route("GET", "$SPACE/usa-states", refused, status = 400)
        // The server's code and message are expected unchanged, unlike the health check, which
        // replaces the message.
        val error = ApiError("40001", "No profile")
        assertEquals(error, call { ok, fail -> getProfile("s1", ok, fail) })
        assertEquals(error, call { ok, fail -> updateProfile("s1", SecurityProfileRequest(), ok, fail) })
        assertEquals(error, call { ok, fail -> getUsaStates("s1", ok, fail) })
    }

    @Test
    fun everyJobReportsOfflineThroughOnError() {
        // Robolectric's shadow clears the active network and marks the default network inactive,
        // so the SDK sees no connection.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).setDefaultNetworkActive(false)
        val profile = SecurityProfileRequest()
        val devices = SecurityDeviceRequest(emptyList())
        val phone = SecurityPhoneNumber("+1", "5550100")
        val schedule = UpdateSecurityScheduleRequest()
        // One lambda per SecurityService job, each with minimal arguments. Empty lists and zero
        // values are enough, because no request should be built.
        val jobs: List<SecurityService.(ok: (Any?) -> Unit, fail: (ApiError) -> Unit) -> Unit> = listOf(
            { ok, fail -> createProfile("s1", profile, ok, fail) },
            { ok, fail -> getProfile("s1", ok, fail) },
            { ok, fail -> updateProfile("s1", profile, ok, fail) },
            { ok, fail -> updateDevices("s1", devices, ok, fail) },
            { ok, fail -> sendOtp("s1", phone, ok, fail) },
            { ok, fail -> updatePhoneNumber("s1", phone, ok, fail) },
            { ok, fail -> enableTestMode("s1", TestModeRequest(true), ok, fail) },
            { ok, fail -> armSystem("s1", ok, fail) },
            { ok, fail -> disarmSystem("s1", ok, fail) },
            { ok, fail -> updateSettings("s1", profile, ok, fail) },
            { ok, fail -> acknowledgeAlarm("s1", "e1", ok, fail) },
            { ok, fail -> sendHelp("s1", ok, fail) },
            { ok, fail -> getLiveAlarm("s1", ok, fail) },
            { ok, fail -> getLogs("s1", 0, 1, 0, ok, fail) },
            { ok, fail -> getUsaStates("s1", ok, fail) },
            { ok, fail -> getUsaTimeZones("s1", ok, fail) },
            { ok, fail -> getTimeZone("s1", "0", "0", ok, fail) },
            { ok, fail -> createNvrProfile("s1", NvrSecurityProfileRequest(deviceId = "n1"), ok, fail) },
            { ok, fail -> armNvrSystem("s1", ok, fail) },
            { ok, fail -> disarmNvrSystem("s1", ok, fail) },
            { ok, fail -> updateNvrDevices("s1", devices, ok, fail) },
            { ok, fail -> addNvrResponseParty("s1", NvrRespondingPartiesRequest("Ann", "+1", "1"), ok, fail) },
            { ok, fail -> deleteNvrResponseParty("s1", DeleteRespondingPartiesRequest("+1", "1"), ok, fail) },
            { ok, fail -> updateNvrExitDelay("s1", UpdateExitDelayRequest(0), ok, fail) },
            { ok, fail -> getSchedules("s1", "p1", ok, fail) },
            { ok, fail -> addSchedule("s1", "p1", schedule, ok, fail) },
            { ok, fail -> updateSchedule("s1", "p1", "sc1", schedule, ok, fail) },
            { ok, fail -> deleteSchedules("s1", "p1", DeleteSecurityScheduleRequest(emptyList()), ok, fail) },
        )
        // Each job must hand an ApiError with code 504 to onError. The index in the message names
        // the job that did not.
        jobs.forEachIndexed { i, job -> assertEquals("job $i", "504", (call(job) as ApiError).code) }
        // No request reached the cloud, so the connection check comes before anything is sent.
        assertEquals(emptyList<Any>(), cloud.requests)
    }
}
