/*
 * Signed integer step per direction: LEFT and DOWN are -1, RIGHT and UP are 1.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class MoveValue(val value: Int) {
    LEFT(-1),
    RIGHT(1),
    UP(1),
    DOWN(-1),
    NONE(0)
}
