/*
 * Pairing stages, each holding a capitalised string stored in type.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class PairingStatus(val type: String) {

    INITIALIZED("Initialized"),

    PROCESSED("Processed"),

    PAIRED("Paired"),

    ACTIVATED("Activated");
}
