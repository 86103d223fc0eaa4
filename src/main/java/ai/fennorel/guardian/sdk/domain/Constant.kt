/*
 * Shared numeric limits: a paging size and a frame size whose product, 2312 × 1306 = 3,019,472,
 * lies close to THREE_MP.
 */
package ai.fennorel.guardian.sdk.domain

object Constant {
    const val PAGING_LIMIT = 500L
    const val THREE_MP_WIDTH = 2312
    const val THREE_MP_HEIGHT = 1306
    const val THREE_MP = 3_000_000
}
