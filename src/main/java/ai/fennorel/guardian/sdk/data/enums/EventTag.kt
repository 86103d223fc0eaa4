/*
 * Event labels with string values; DOORBELL's value is DoorbellPress rather than Doorbell.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class EventTag(val value: String) {
    PERSON("Person"),
    VEHICLE("Vehicle"),
    ANIMAL("Animal"),
    MOTION("Motion"),
    ALARM("Alarm"),
    DOORBELL("DoorbellPress"),
    BIRD("Bird")
}
