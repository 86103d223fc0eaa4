// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/** An audio device module over Android's audio APIs; the stand-in plays and records nothing. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private final AudioAttributes audioAttributes;
    private final boolean useHardwareAcousticEchoCanceler;
    private final boolean useHardwareNoiseSuppressor;

    private JavaAudioDeviceModule(AudioAttributes audioAttributes, boolean useHardwareAcousticEchoCanceler, boolean useHardwareNoiseSuppressor) {
        this.audioAttributes = audioAttributes;
        this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
        this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private AudioAttributes audioAttributes;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(audioAttributes, useHardwareAcousticEchoCanceler, useHardwareNoiseSuppressor);
        }
    }
}
