// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A data channel of a peer connection. It goes OPEN when the connection comes up and CLOSED when
 * the connection closes.
 *
 * <p>The stand-in has no network, so the far end (the camera) is played by whoever sets the hook
 * {@link #farEnd}: it is told when a channel opens and gets every text the SDK sends, and it
 * answers or pushes messages with {@link #receive(String)}. Both directions are delivered in order
 * on one thread of their own, as a network would. {@code farEnd} and {@code receive} are the
 * stand-in's hooks, not members of the real library.
 */
public class DataChannel {
    public static class Init {}

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    /** The stand-in's hook: the far end of every data channel (the camera's side). */
    public interface FarEnd {
        /** The channel is now OPEN. */
        void onOpen(DataChannel channel);

        /** The SDK sent this text over the channel. */
        void onMessage(DataChannel channel, String text);
    }

    /** The stand-in's hook: set it to play the far end; null drops what the SDK sends. */
    public static volatile FarEnd farEnd;

    private static final ExecutorService network = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in data channels");
        thread.setDaemon(true);
        return thread;
    });

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public void dispose() {
        observer = null;
        state = State.CLOSED;
    }

    public State state() {
        return state;
    }

    /** Sends the buffer to the far end; false unless the channel is OPEN. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        network.execute(() -> {
            FarEnd end = farEnd;
            if (end != null) {
                end.onMessage(this, text);
            }
        });
        return true;
    }

    /** The stand-in's hook: the far end sends this text to the SDK's side of the channel. */
    public void receive(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        network.execute(() -> {
            Observer current = observer;
            if (state == State.OPEN && current != null) {
                current.onMessage(new Buffer(ByteBuffer.wrap(bytes), false));
            }
        });
    }

    /** Moves the channel to the state and tells its observer (called by the peer connection). */
    void changeState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        FarEnd end = farEnd;
        if (newState == State.OPEN && end != null) {
            network.execute(() -> end.onOpen(this));
        }
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
