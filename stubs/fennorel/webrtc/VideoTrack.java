// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track that hands its frames to its sinks. The stand-in's remote track makes its own
 * frames: while the connection is up, a small thread sends a plain grey 640x360 frame to every
 * sink about 15 times a second.
 */
public class VideoTrack extends MediaStreamTrack {
    static final int FRAME_WIDTH = 640;
    static final int FRAME_HEIGHT = 360;
    private static final long FRAME_INTERVAL_MS = 66;

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private Thread frameSource;

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /** Starts the frames (the stand-in's own, called when the connection comes up). */
    synchronized void startFrames() {
        if (frameSource != null) {
            return;
        }
        final VideoFrame.I420Buffer buffer = new GreyI420Buffer(FRAME_WIDTH, FRAME_HEIGHT);
        frameSource = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
                for (VideoSink sink : sinks) {
                    sink.onFrame(frame);
                }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "stand-in video frames " + id());
        frameSource.setDaemon(true);
        frameSource.start();
    }

    /** Stops the frames (the stand-in's own, called when the connection closes). */
    synchronized void stopFrames() {
        if (frameSource != null) {
            frameSource.interrupt();
            frameSource = null;
        }
    }

    /** One unchanging grey I420 picture, shared by every frame; release() has nothing to free. */
    private static final class GreyI420Buffer implements VideoFrame.I420Buffer {
        private final int width;
        private final int height;
        private final ByteBuffer y;
        private final ByteBuffer u;
        private final ByteBuffer v;

        GreyI420Buffer(int width, int height) {
            this.width = width;
            this.height = height;
            y = filled(width * height, (byte) 128);
            u = filled((width / 2) * (height / 2), (byte) 128);
            v = filled((width / 2) * (height / 2), (byte) 128);
        }

        private static ByteBuffer filled(int size, byte value) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            for (int i = 0; i < size; i++) {
                buffer.put(i, value);
            }
            return buffer.asReadOnlyBuffer();
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public VideoFrame.I420Buffer toI420() { return this; }
        @Override public void release() {}
        @Override public ByteBuffer getDataY() { return y.duplicate(); }
        @Override public ByteBuffer getDataU() { return u.duplicate(); }
        @Override public ByteBuffer getDataV() { return v.duplicate(); }
        @Override public int getStrideY() { return width; }
        @Override public int getStrideU() { return width / 2; }
        @Override public int getStrideV() { return width / 2; }
    }
}
