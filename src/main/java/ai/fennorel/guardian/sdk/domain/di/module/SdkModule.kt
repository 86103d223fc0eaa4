/*
 * Assembles the core SDK module: the Context, a lenient Gson, the local data source and a WebRTC
 * PeerConnectionFactory. The factory lambda reads FennoRel.rootEglBase when it runs, so that
 * EGL base must be ready before the factory is first resolved.
 */
package ai.fennorel.guardian.sdk.domain.di.module

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.data.local.SdkDataSource
import ai.fennorel.guardian.sdk.domain.di.core.Module
import ai.fennorel.guardian.sdk.domain.di.core.module

import android.content.Context
import android.media.AudioAttributes

import com.google.gson.GsonBuilder
import com.google.gson.Strictness

import fennorel.webrtc.DefaultVideoDecoderFactory
import fennorel.webrtc.DefaultVideoEncoderFactory
import fennorel.webrtc.PeerConnectionFactory
import fennorel.webrtc.audio.JavaAudioDeviceModule

fun getSdkModule(context: Context): Module {
    return module {
        single { context }
        // Lenient strictness lets Gson accept malformed JSON that strict parsing would reject.
        single { GsonBuilder().setStrictness(Strictness.LENIENT).create() }
        single { SdkDataSource() }
        single {
            // Media usage with the speech content type describes the audio handled by the audio
            // device module built below.
            val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val options = PeerConnectionFactory.Options().apply {
                // Turns off WebRTC's own network monitoring for connections created by this
                // factory.
                disableNetworkMonitor = true
            }

            // The video encoder and decoder share the root EGL context, and the audio module is
            // built with hardware echo cancellation and noise suppression disabled.
            PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(FennoRel.rootEglBase.eglBaseContext))
                .setVideoEncoderFactory(
                    DefaultVideoEncoderFactory(
                        FennoRel.rootEglBase.eglBaseContext,
                        true,
                        true
                    )
                )
                .setAudioDeviceModule(
                    JavaAudioDeviceModule.builder(context)
                        .setAudioAttributes(audioAttributes)
                        .setUseHardwareAcousticEchoCanceler(false)
                        .setUseHardwareNoiseSuppressor(false)
                        .createAudioDeviceModule()
                )
                .createPeerConnectionFactory()
        }
    }
}
