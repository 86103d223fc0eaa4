/*
 * Firmware update stages, each with a string value and a progress fraction from 0 to 1.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class FirmwareUpdateStatus(val value: String, val progress: Float) {
    NOT_INITIALIZED("NotInitialized", 0.0f),
    MESSAGE_SENT("MessageSent", 0.1f),
    INITIALIZED("Initialized", 0.2f),
    DOWNLOADING("Downloading", 0.3f),
    DOWNLOADED("Downloaded", 0.4f),
    VERIFIED("Verified", 0.6f),
    FLASHING("Flashing", 0.6f),
    SUCCESS("Success", 0.8f),
    REBOOT("Reboot", 0.9f),
    COMPLETE("Complete", 1.0f),
    /**
     * Progress drops to 0, the same as NOT_INITIALIZED.
     */
    ERROR("Error", 0.0f)
}
