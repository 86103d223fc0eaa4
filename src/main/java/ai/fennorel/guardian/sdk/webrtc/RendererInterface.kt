/*
 * Callback a renderer listener implements to learn the connection was lost.
 */
package ai.fennorel.guardian.sdk.webrtc

public interface RendererInterface {
    fun connectionLost()
}
