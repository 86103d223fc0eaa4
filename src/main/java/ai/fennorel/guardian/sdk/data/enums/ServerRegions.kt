/*
 * Closed set of server regions, each with a name, base URL and numeric id.
 */
package ai.fennorel.guardian.sdk.data.enums

sealed class ServerRegions(val name: String, val baseUrl: String, val id: Int) {
    data object US : ServerRegions("US", "https://api-us.vendor.example/", 1)
    data object APAC : ServerRegions("APAC", "https://api-us.vendor.example/", 1)

    companion object {
        /**
         * Only the exact strings "US" and "APAC" match; any other value returns US.
         */
        fun valueOf(region: Any): ServerRegions {
            return when (region) {
                "US" -> US
                "APAC" -> APAC
                else -> US
            }
        }
    }
}
