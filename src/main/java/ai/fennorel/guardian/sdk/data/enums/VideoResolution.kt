package ai.fennorel.guardian.sdk.data.enums

/**
 * Presets compare by identity, so Custom(1280, 720) never equals HD720.
 */
sealed class VideoResolution(val width: Int, val height: Int) {
    object SD360 : VideoResolution(640, 360)      // 360p
    object SD480 : VideoResolution(854, 480)      // 480p
    object HD720 : VideoResolution(1280, 720)     // 720p HD
    object FullHD1080 : VideoResolution(1920, 1080) // 1080p FHD
    object QHD2K1440 : VideoResolution(2560, 1440) // 1440p QHD / 2K
    object UHD4K : VideoResolution(3840, 2160)     // 2160p UHD / 4K
    object UHD8K : VideoResolution(7680, 4320)     // 4320p UHD / 8K

    // Custom resolutions
    data class Custom(val w: Int, val h: Int) : VideoResolution(w, h)

    /**
     * Always width first, e.g. HD720 prints as "1280x720".
     */
    override fun toString(): String = "${width}x${height}"
}
