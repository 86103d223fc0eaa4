/*
 * Holds the fixed relative path templates for the backend's HTTP routes. They are grouped into one
 * nested object per service, and each object's name matches the first path segment: apollo,
 * piggybank, atlas or feather. Each entry is an ApiEndpoint built from a label string and a path.
 * Segments in braces, such as {space_id}, name values that must be filled in elsewhere, because
 * nothing here substitutes them. Every property is a read-only val, created once when its
 * enclosing Kotlin object is first accessed, so all callers share the same instances and there is
 * no mutable state.
 */
package ai.fennorel.guardian.sdk.domain.network

import ai.fennorel.guardian.sdk.data.entity.ApiEndpoint

object Endpoints {
    /**
     * Every Apollo path is scoped by {space_id}, and the event routes nest {event_id} under the
     * events collection, so single-event and collection routes share one prefix.
     */
    object Apollo {
        val EVENT = ApiEndpoint("EVENT", "apollo/spaces/{space_id}/events/{event_id}")
        val EVENTS = ApiEndpoint("EVENTS", "apollo/spaces/{space_id}/events")
        /**
         * USER_DELETED_EVENTS and EVENT_SEARCH put the fixed words deleted and search where EVENT
         * puts {event_id}, so these three paths differ only in their last segment.
         */
        val USER_DELETED_EVENTS =
            ApiEndpoint("USER_DELETED_EVENTS", "apollo/spaces/{space_id}/events/deleted")
        val SECURITY_ACKNOWLEDGE =
            ApiEndpoint("SECURITY_ACKNOWLEDGE", "apollo/spaces/{space_id}/events/{event_id}/acknowledgment")
        val SECURITY_LIVE_ALARM =
            ApiEndpoint("SECURITY_LIVE_ALARM", "apollo/spaces/{space_id}/live-alarm")
        val SECURITY_SEND_HELP =
            ApiEndpoint("SECURITY_SEND_HELP", "apollo/spaces/{space_id}/send-help")
        val SECURITY_OPERATIONS =
            ApiEndpoint("SECURITY_OPERATIONS", "apollo/spaces/{space_id}/security-operations")
        val FACES = ApiEndpoint("FACES", "apollo/spaces/{space_id}/faces")
        val FACE = ApiEndpoint("FACE", "apollo/spaces/{space_id}/faces/{face_id}")
        /**
         * Timelapse routes follow the event pattern of a collection path plus a deleted suffix,
         * but there is no single-timelapse template.
         */
        val TIMELAPSE = ApiEndpoint("TIMELAPSE", "apollo/spaces/{space_id}/timelapses")
        val USER_DELETED_TIMELAPSE = ApiEndpoint("USER_DELETED_TIMELAPSE", "apollo/spaces/{space_id}/timelapses/deleted")
        val EVENT_FEEDBACK =
            ApiEndpoint("EVENT_FEEDBACK", "apollo/spaces/{space_id}/events/{event_id}/feedback")
        val EVENT_SEARCH =
            ApiEndpoint("EVENT_SEARCH", "apollo/spaces/{space_id}/events/search")
    }

    /**
     * Piggybank paths have no space segment, and SUBSCRIPTION is the only one here with a
     * placeholder, subscription_id.
     */
    object Piggybank {
        val TRIAL_STATUS = ApiEndpoint("TRIAL_STATUS", "piggybank/purchases/trial")
        val SUBSCRIPTION = ApiEndpoint("SUBSCRIPTION", "piggybank/subscriptions/{subscription_id}")
        val PRODUCTS = ApiEndpoint("PRODUCTS", "piggybank/products/skus")
    }

    /**
     * Atlas holds most of the routes: spaces, invitations, pairing, devices and their settings,
     * security profiles, subscriptions and user account actions.
     */
    object Atlas {
        /**
         * The two B2 token routes sit under the same space and differ only in their last segment:
         * b2-download-tokens versus space-b2-download-tokens.
         */
        val EVENT_B2_TOKEN =
            ApiEndpoint("EVENT_B2_TOKEN", "atlas/spaces/{space_id}/b2-download-tokens")
        val NVR_EVENT_B2_TOKEN =
            ApiEndpoint("NVR_EVENT_B2_TOKEN", "atlas/spaces/{space_id}/space-b2-download-tokens")
        val SPACE = ApiEndpoint("SPACE", "atlas/spaces/{space_id}")
        val SPACES = ApiEndpoint("SPACES", "atlas/spaces")
        val SPACE_INVITATION_CREATE =
            ApiEndpoint("SPACE_INVITATION_CREATE", "atlas/spaces/{space_id}/invitations")
        /**
         * SPACE_INVITATIONS and SPACE_ACKNOWLEDGE_INVITATION carry no space_id, while the create
         * and modify invitation routes are scoped to one space.
         */
        val SPACE_INVITATIONS =
            ApiEndpoint("SPACE_INVITATIONS", "atlas/spaces/invitations")
        val SPACE_MODIFY_INVITATION =
            ApiEndpoint("SPACE_MODIFY_INVITATION", "atlas/spaces/{space_id}/invitations/{invitation_id}")
        val SPACE_ACKNOWLEDGE_INVITATION =
            ApiEndpoint("SPACE_ACKNOWLEDGE_INVITATION", "atlas/spaces/invitations/{invitation_id}/response")
        val SPACE_USERS =
            ApiEndpoint("SPACE_USERS", "atlas/spaces/{space_id}/space-users")
        val SPACE_USER =
            ApiEndpoint("SPACE_USER", "atlas/spaces/{space_id}/space-users/{space_user_id}")
        val PAIRING_SESSION =
            ApiEndpoint("PAIRING_SESSION", "atlas/spaces/{space_id}/pairing-session")
        /**
         * The status route reuses the pairing-session path and adds {session_key}, so that key has
         * to come from the earlier pairing session.
         */
        val PAIRING_SESSION_STATUS =
            ApiEndpoint("PAIRING_SESSION_STATUS", "atlas/spaces/{space_id}/pairing-session/{session_key}")
        val DEVICE = ApiEndpoint("DEVICE", "atlas/spaces/{space_id}/devices/{device_id}")
        /**
         * DEVICE_MODEL takes the same two placeholders as DEVICE but points at the device-registry
         * branch instead of devices.
         */
        val DEVICE_MODEL =
            ApiEndpoint("DEVICE_MODEL", "atlas/spaces/{space_id}/device-registry/{device_id}")
        val DEVICES = ApiEndpoint("DEVICES", "atlas/spaces/{space_id}/devices")
        val DEVICE_STREAM_CREDENTIALS =
            ApiEndpoint("DEVICE_STREAM_CREDENTIALS", "atlas/spaces/{space_id}/stream-credentials")
        val DEVICE_SETTINGS =
            ApiEndpoint("DEVICE_SETTINGS", "atlas/spaces/{space_id}/devices/{device_id}/settings")
        val DEVICE_LIST_SETTINGS =
            ApiEndpoint("DEVICE_LIST_SETTINGS", "atlas/spaces/{space_id}/devices/settings")
        val DEVICE_LATEST_FIRMWARE =
            ApiEndpoint("DEVICE_LATEST_FIRMWARE", "atlas/spaces/{space_id}/devices/{device_id}/latest-firmware-version")
        /**
         * UPDATE_DEVICE_FIRMWARE ends in ota and FIRMWARE_UPDATE_STATUS ends in ota-update; the
         * rest of the two paths is the same.
         */
        val UPDATE_DEVICE_FIRMWARE =
            ApiEndpoint("UPDATE_DEVICE_FIRMWARE", "atlas/spaces/{space_id}/devices/{device_id}/ota")
        val FIRMWARE_UPDATE_STATUS =
            ApiEndpoint("FIRMWARE_UPDATE_STATUS", "atlas/spaces/{space_id}/devices/{device_id}/ota-update")
        val LATEST_FIRMWARE =
            ApiEndpoint("LATEST_FIRMWARE", "atlas/spaces/{space_id}/devices/latest-firmware")
        val PTZ_MOVE =
            ApiEndpoint("PTZ_MOVE", "atlas/spaces/{space_id}/devices/{device_id}/ptz/move")
        val PTZ_RESET =
            ApiEndpoint("PTZ_RESET", "atlas/spaces/{space_id}/devices/{device_id}/ptz/reset")
        val PTZ_STOP =
            ApiEndpoint("PTZ_STOP", "atlas/spaces/{space_id}/devices/{device_id}/ptz/stop")
        val SECURITY_PROFILE =
            ApiEndpoint("SECURITY_PROFILE", "atlas/spaces/{space_id}/security/profiles")
        val SECURITY_DEVICES =
            ApiEndpoint("SECURITY_DEVICES", "atlas/spaces/{space_id}/security/profiles/devices")
        /**
         * SECURITY_SEND_OTP is listed among the security entries but lives under atlas/users and
         * has no placeholder.
         */
        val SECURITY_SEND_OTP =
            ApiEndpoint("SECURITY_SEND_OTP", "atlas/users/phone/send-otp")
        val SECURITY_ARM =
            ApiEndpoint("SECURITY_ARM", "atlas/spaces/{space_id}/security/profiles/arm")
        val SECURITY_DISARM =
            ApiEndpoint("SECURITY_DISARM", "atlas/spaces/{space_id}/security/profiles/disarm")
        val SECURITY_TEST_MODE =
            ApiEndpoint("SECURITY_TEST_MODE", "atlas/spaces/{space_id}/security/profiles/test-mode")
        val SECURITY_SETTINGS =
            ApiEndpoint("SECURITY_SETTINGS", "atlas/spaces/{space_id}/security/profiles/settings")
        val USA_STATES =
            ApiEndpoint("USA_STATES", "atlas/spaces/{space_id}/usa-states")
        val USA_TIME_ZONES =
            ApiEndpoint("USA_TIME_ZONES", "atlas/spaces/{space_id}/usa-timezones")
        val TIME_ZONES =
            ApiEndpoint("TIME_ZONES", "atlas/spaces/{space_id}/timezone")
        val RESPONDING_PHONE =
            ApiEndpoint("RESPONDING_PHONE", "atlas/spaces/{space_id}/security/profiles/responding-party/phone-number")
        /**
         * SUBSCRIPTIONS and SUBSCRIPTION_DEVICES are account level and keyed by subscription_id,
         * while SUBSCRIPTION_PREVIEW puts a {space_id} under the subscriptions segment instead.
         */
        val SUBSCRIPTIONS = ApiEndpoint("SUBSCRIPTIONS", "atlas/subscriptions")
        val SUBSCRIPTION_DEVICES =
            ApiEndpoint("SUBSCRIPTION_DEVICES", "atlas/subscriptions/{subscription_id}/devices")
        val USERS = ApiEndpoint("USERS", "atlas/users")
        val PUSH_NOTIFICATION =
            ApiEndpoint("PUSH_NOTIFICATION", "atlas/users/notification-token")
        val USER_ONE_TIME_TOKEN =
            ApiEndpoint("USER_ONE_TIME_TOKEN", "atlas/users/one-time-token")
        val USER_LOGOUT =
            ApiEndpoint("USER_LOGOUT", "atlas/users/logout")
        val SUBSCRIPTION_PREVIEW = ApiEndpoint("SUBSCRIPTION_PREVIEW", "atlas/subscriptions/{space_id}/preview")
        val FORMAT_SDCARD = ApiEndpoint("FORMAT_SDCARD", "atlas/spaces/{space_id}/devices/{device_id}/sdcard/format")
        val AMAZON_LISTING = ApiEndpoint("AMAZON_LISTING", "atlas/amazon_listing")
        val UPDATE_DEVICE_LIGHT_SETTING = ApiEndpoint("UPDATE_DEVICE_LIGHT_SETTING", "atlas/spaces/{space_id}/devices/{device_id}/settings/light")
        val WAKE_UP_DEVICE = ApiEndpoint("WAKE_UP_DEVICE", "atlas/spaces/{space_id}/devices/{device_id}/mcu/wakeup")
        /**
         * The label here is UPDATE_SPACE_FEATURES, not the property name UPDATE_FEATURES, so any
         * lookup by label must use that text.
         */
        val UPDATE_FEATURES = ApiEndpoint("UPDATE_SPACE_FEATURES", "atlas/spaces/{space_id}/features")
        val UPDATE_BITRATE = ApiEndpoint("UPDATE_BITRATE", "atlas/spaces/{space_id}/devices/{device_id}/bitrate")
        val DEVICE_CLUSTER = ApiEndpoint("DEVICE_CLUSTER", "atlas/spaces/{space_id}/devices/{device_id}/clusters")
        val UPDATE_CLUSTER = ApiEndpoint("UPDATE_CLUSTER", "atlas/spaces/{space_id}/devices/{device_id}/clusters/{cluster_id}")
        /**
         * This is the deepest template: all four placeholders, space_id, device_id, cluster_id and
         * attribute_id, must be supplied, and it extends the UPDATE_CLUSTER path by one attributes
         * level.
         */
        val UPDATE_CLUSTER_ATTRIBUTE = ApiEndpoint("UPDATE_CLUSTER_ATTRIBUTE", "atlas/spaces/{space_id}/devices/{device_id}/clusters/{cluster_id}/attributes/{attribute_id}")
        val CLOUD_SETTINGS = ApiEndpoint("CLOUD_SETTINGS", "atlas/spaces/{space_id}/devices/{device_id}/cloud-settings")
        val UPDATE_AI_DETECTIONS = ApiEndpoint("UPDATE_AI_DETECTIONS", "atlas/spaces/{space_id}/devices/{device_id}/cloud-settings/ai-detections")
        val UPDATE_NOTIFICATION_SETTINGS = ApiEndpoint("UPDATE_NOTIFICATION_SETTINGS", "atlas/spaces/{space_id}/devices/{device_id}/cloud-settings/notifications")
        /**
         * Activity zones are read from the security profiles branch, not from a device path, so
         * only space_id is needed.
         */
        val GET_ACTIVITY_ZONES = ApiEndpoint("GET_ACTIVITY_ZONES", "atlas/spaces/{space_id}/security/profiles/activity-zones")
        val UPDATE_TIMELAPSE_SETTINGS = ApiEndpoint("UPDATE_TIMELAPSE_SETTINGS", "atlas/spaces/{space_id}/devices/{device_id}/cloud-settings/timelapse")
        val GET_SUBSCRIPTIONS_OVERDUE = ApiEndpoint("GET_SUBSCRIPTIONS_OVERDUE", "atlas/spaces/{space_id}/subscriptions/overdue")
        /**
         * NVR security profiles use the single hyphenated segment nvr-security-profiles, which
         * keeps them apart from the security/profiles routes above even though the arm, disarm and
         * devices suffixes match.
         */
        val NVR_SECURITY_PROFILE = ApiEndpoint("NVR_SECURITY_PROFILE", "atlas/spaces/{space_id}/nvr-security-profiles")
        val NVR_SECURITY_ARM = ApiEndpoint("NVR_SECURITY_ARM", "atlas/spaces/{space_id}/nvr-security-profiles/arm")
        val NVR_SECURITY_DEVICES = ApiEndpoint("NVR_SECURITY_DEVICES", "atlas/spaces/{space_id}/nvr-security-profiles/devices")
        val NVR_SECURITY_DISARM = ApiEndpoint("NVR_SECURITY_DISARM", "atlas/spaces/{space_id}/nvr-security-profiles/disarm")
        val NVR_SECURITY_EXIT_DELAY = ApiEndpoint("NVR_SECURITY_EXIT_DELAY", "atlas/spaces/{space_id}/nvr-security-profiles/exit-delay")
        val NVR_SECURITY_RESPONDING_PARTIES = ApiEndpoint("NVR_SECURITY_RESPONDING_PARTIES", "atlas/spaces/{space_id}/nvr-security-profiles/responding-parties")
        /**
         * Schedules use security-profiles with a hyphen, not security/profiles, and need a
         * profile_id; the update form adds schedule_id.
         */
        val SECURITY_SCHEDULES = ApiEndpoint("SECURITY_SCHEDULES", "atlas/spaces/{space_id}/security-profiles/{profile_id}/schedules")
        val UPDATE_SECURITY_SCHEDULES = ApiEndpoint("UPDATE_SECURITY_SCHEDULES", "atlas/spaces/{space_id}/security-profiles/{profile_id}/schedules/{schedule_id}")
        /**
         * The label here is GET_LOG_UPLOAD_URL, which differs from the property name
         * GET_LOG_UPDATE_URL.
         */
        val GET_LOG_UPDATE_URL = ApiEndpoint("GET_LOG_UPLOAD_URL", "atlas/users/logs-upload-url")
        val PING = ApiEndpoint("PING", "atlas/ping")
    }

    /**
     * Feather has a single route, which needs both space_id and bird_id.
     */
    object Feather {
        val BIRDS = ApiEndpoint("BIRDS", "feather/spaces/{space_id}/birds/{bird_id}")
    }
}
