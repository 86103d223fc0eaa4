/*
 * A mutable hour and minute pair; JvmOverloads gives Java callers zero-, one- and two-argument
 * constructors, each missing value defaulting to 0.
 */
package ai.fennorel.guardian.sdk.data.entity

data class Time @JvmOverloads constructor(
    var hour: Int = 0,
    var minute: Int = 0
)
