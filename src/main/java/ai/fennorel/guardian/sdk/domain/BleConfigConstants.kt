/*
 * Holds GATT service, characteristic and descriptor UUIDs as strings, plus chunk sizes, as
 * compile-time constants for talking to the device over BLE.
 */
package ai.fennorel.guardian.sdk.domain

@Suppress("ConstPropertyName")
object BleConfigConstants {
    /**
     * The scan command and scan result characteristics below belong to this search service, and
     * the SSID through region characteristics belong to the config service.
     */
    const val SERVICE_WIFI_SEARCH = "e04fd024-e85b-11cf-a937-08002b2ec713"
    const val CHAR_WIFI_SEARCH_SCAN_COMMAND = "e04fd025-e85b-11cf-a937-08002b2ec713"
    const val CHAR_WIFI_SEARCH_SCAN_RESULT = "e04fd026-e85b-11cf-a937-08002b2ec713"
    const val SERVICE_WIFI_CONFIG = "e04fd027-e85b-11cf-a937-08002b2ec713"
    const val CHAR_WIFI_CONFIG_SSID = "e04fd028-e85b-11cf-a937-08002b2ec713"
    const val CHAR_WIFI_CONFIG_PASSWORD = "e04fd029-e85b-11cf-a937-08002b2ec713"
    const val CHAR_WIFI_CONFIG_SESSION_KEY = "e04fd02a-e85b-11cf-a937-08002b2ec713"
    const val CHAR_WIFI_CONFIG_ENV = "e04fd02b-e85b-11cf-a937-08002b2ec713"
    const val CHAR_WIFI_CONFIG_REGION = "e04fd02c-e85b-11cf-a937-08002b2ec713"
    /**
     * This is the standard client characteristic configuration descriptor. Its hex is upper case,
     * unlike the rest, so any plain string comparison against it must ignore case.
     */
    const val CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805F9B34FB"
    const val SINGLE_SERVICE_PAIRING = "e04fd02f-e85b-11cf-a937-08002b2ec713"
    const val SERVICE_BROVOTECH = "49535343-fe7d-4ae5-8fa9-9fafd205e455"
    const val CHAR_BROVOTECH_WRITE = "49535343-8841-43f4-a8d4-ecbe34729bb3"
    const val CHAR_BROVOTECH_READ = "49535343-1e4d-4bd9-ba61-23c647249616"
    /**
     * The receive and send chunk sizes differ, so each direction must use its own constant.
     */
    const val BROVOTECH_RECEIVE_CHUNK_SIZE = 8
    const val BROVOTECH_SEND_CHUNK_SIZE = 12
    const val SERVICE_DEVICE_ID = "0000180a-0000-1000-8000-00805f9b34fb"
    const val CHAR_DEVICE_ID = "00002a23-0000-1000-8000-00805f9b34fb"
}
