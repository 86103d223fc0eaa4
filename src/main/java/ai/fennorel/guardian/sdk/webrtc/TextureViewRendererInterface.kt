/*
 * Declares a one-method interface whose implementers must supply connectionLost with no arguments.
 */
package ai.fennorel.guardian.sdk.webrtc

interface TextureViewRendererInterface {
    fun connectionLost()
}
