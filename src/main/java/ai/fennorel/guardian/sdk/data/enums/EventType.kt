/*
 * Event kinds, each carrying its string value.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class EventType(val value: String) {
    DOORBELL("Doorbell"),
    SNAPSHOT("Snapshot"),
    MOTION("Motion"),
    ENHANCED_MOTION("EnhancedMotion"),
    ENHANCED_SECURITY("EnhancedSecurity"),
    /**
     * Value joins the Motion and EnhancedMotion names.
     */
    MOTION_AND_ENHANCED_MOTION("MotionAndEnhancedMotion"),
    BIRD("Bird")
}
