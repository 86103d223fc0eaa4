// Stands in for the maker's WebRTC build (package fennorel.webrtc): a plain stand-in, no media engine and no GL,
// with only the members the SDK calls.
package fennorel.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * One peer connection. The stand-in has no network and no codecs; it plays the protocol so the SDK
 * can run:
 * <ul>
 *   <li>createOffer/createAnswer give a SessionDescription carrying plain SDP text (an answer only
 *       once a remote offer is set);</li>
 *   <li>setLocalDescription(offer) moves the signaling state to HAVE_LOCAL_OFFER; any local
 *       description then gathers one local (loopback host) ICE candidate;</li>
 *   <li>setRemoteDescription (answer or offer) brings the remote MediaStream, with one video and
 *       one audio track, through onAddStream;</li>
 *   <li>once both descriptions are set and a remote ICE candidate has been added, the connection
 *       comes up: ICE and connection state CONNECTED, data channels OPEN, and the remote video
 *       track starts handing frames to its sinks;</li>
 *   <li>close() stops it all and reports SignalingState.CLOSED.</li>
 * </ul>
 * Observer and SdpObserver calls come, in order, from one signaling thread per connection.
 */
public class PeerConnection {
    /**
     * Each enum here holds only the constants the SDK uses; the library's enums have more, such as
     * BALANCED and MAXCOMPAT for bundling or COMPLETED and DISCONNECTED for ICE.
     */
    public enum BundlePolicy { MAXBUNDLE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum TcpCandidatePolicy { ENABLED }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;

        /**
         * The library's constructor fills the other fields with defaults; here they stay null
         * until set, and this stub reads none of them.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * The library's observer has more callbacks, such as onIceGatheringChange and
     * onRenegotiationNeeded; this one keeps six.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    private static final String LOCAL_CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host";

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final ExecutorService signalingThread;
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private boolean connected;
    private volatile Thread signalingThreadHandle;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        this.signalingThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in signaling");
            thread.setDaemon(true);
            signalingThreadHandle = thread;
            return thread;
        });
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        post(() -> {
            dataChannels.add(channel);
            if (connected) {
                channel.changeState(DataChannel.State.OPEN);
            }
        });
        return channel;
    }

    /**
     * The constraints are ignored and the offer text is fixed whatever tracks or channels were
     * added, unlike the library, which builds it from the connection's media.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(true))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer needs a remote offer, state is " + signalingState);
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(false)));
        });
    }

    /**
     * The library gathers candidates from the network and the configured ICE servers; here each
     * successful call reports the same loopback candidate.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            boolean isOffer = description.type == SessionDescription.Type.OFFER;
            SignalingState expected = isOffer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER;
            if (signalingState != expected) {
                sdpObserver.onSetFailure("SetLocalDescription in wrong state: " + signalingState);
                return;
            }
            localDescription = description;
            changeSignalingState(isOffer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0, LOCAL_CANDIDATE));
            connectIfReady();
        });
    }

    /**
     * The remote SDP is not read: the first successful call always brings one audio and one video
     * track, whatever the description holds.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            boolean isOffer = description.type == SessionDescription.Type.OFFER;
            SignalingState expected = isOffer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER;
            if (signalingState != expected) {
                sdpObserver.onSetFailure("SetRemoteDescription in wrong state: " + signalingState);
                return;
            }
            remoteDescription = description;
            changeSignalingState(isOffer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            addRemoteStream();
            connectIfReady();
        });
    }

    /**
     * Always returns true and takes any candidate, even before a remote description is set, where
     * the library's call fails.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> {
            remoteCandidates.add(candidate);
            connectIfReady();
        });
        return true;
    }

    public List<RtpSender> getSenders() {
        return Collections.unmodifiableList(new ArrayList<>(senders));
    }

    /**
     * The stream ids are ignored and the same track can be added twice, where the library throws.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    /** Closes the connection and waits until it is closed, as the real one does. */
    public void close() {
        Runnable closing = () -> {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            if (remoteStream != null) {
                for (VideoTrack track : remoteStream.videoTracks) {
                    track.stopFrames();
                }
            }
            for (DataChannel channel : dataChannels) {
                channel.changeState(DataChannel.State.CLOSED);
            }
            connected = false;
            changeSignalingState(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        };
        if (Thread.currentThread() == signalingThreadHandle) {
            closing.run();
            signalingThread.shutdown();
            return;
        }
        Future<?> done = post(closing);
        signalingThread.shutdown();
        try {
            done.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Runs the task on the signaling thread; after close() nothing runs any more. */
    private Future<?> post(Runnable task) {
        try {
            return signalingThread.submit(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // A throwing callback does not stop the signaling thread; the error is
                    // printed, not lost.
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException closed) {
            return CompletableFuture.completedFuture(null);
        }
    }

    private void changeSignalingState(SignalingState newState) {
        signalingState = newState;
        observer.onSignalingChange(newState);
    }

    private void addRemoteStream() {
        if (remoteStream != null) {
            return;
        }
        remoteStream = new MediaStream("stand-in-remote-stream");
        remoteStream.videoTracks.add(new VideoTrack("stand-in-remote-video"));
        remoteStream.audioTracks.add(new AudioTrack("stand-in-remote-audio"));
        observer.onAddStream(remoteStream);
    }

    private void connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null
            || signalingState != SignalingState.STABLE || remoteCandidates.isEmpty()) {
            return;
        }
        // The states go straight from CHECKING to CONNECTED with no connectivity check; the
        // library reaches them only after ICE checks succeed.
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        for (DataChannel channel : dataChannels) {
            channel.changeState(DataChannel.State.OPEN);
        }
        for (VideoTrack track : remoteStream.videoTracks) {
            track.startFrames();
        }
    }

    /** Plain SDP text: bundled audio, video and data channel sections. */
    private static String sdp(boolean offer) {
        String setup = offer ? "actpass" : "active";
        return "v=0\r\n"
            + "o=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "a=group:BUNDLE 0 1 2\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=mid:0\r\n"
            + "a=setup:" + setup + "\r\n"
            + "a=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=mid:1\r\n"
            + "a=setup:" + setup + "\r\n"
            + (offer ? "a=recvonly\r\n" : "a=sendonly\r\n")
            + "a=rtpmap:96 H264/90000\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=mid:2\r\n"
            + "a=setup:" + setup + "\r\n"
            + "a=sctp-port:5000\r\n";
    }
}
