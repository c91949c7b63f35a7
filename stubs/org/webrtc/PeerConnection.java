/* Stand-in for Google's WebRTC for Android (native, not served with this API): only the members the SDK calls. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls its observers back on a signalling thread of its own, as the real one does. The answer is made from
 * the remote offer and the local streams' tracks; once both descriptions are set, a local host candidate is
 * gathered, and ICE connects as soon as a remote candidate has been added as well.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public enum IceGatheringState { NEW, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState signalingState);

        void onIceConnectionChange(IceConnectionState iceConnectionState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState iceGatheringState);

        void onIceCandidate(IceCandidate iceCandidate);

        void onIceCandidatesRemoved(IceCandidate[] iceCandidates);

        void onAddStream(MediaStream mediaStream);

        void onRemoveStream(MediaStream mediaStream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        final String uri;
        final String username;
        final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean gathered;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * Always returns true and queues the candidate even before any remote description is set; the
     * real call returns false for a candidate it cannot add.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        signalingThread.execute(() -> {
            remoteCandidates.add(candidate);
            checkConnection();
        });
        return true;
    }

    /**
     * The description is stored without being parsed or checked, so onSetFailure is never called;
     * the real setter reports malformed SDP through it.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            remoteDescription = description;
            sdpObserver.onSetSuccess();
            checkConnection();
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            checkConnection();
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        answerFor(remoteDescription.description)));
            }
        });
    }

    public void dispose() {
        iceConnectionState = IceConnectionState.CLOSED;
        signalingThread.shutdownNow();
    }

    /** Each of the offer's media sections answered with the local tracks of its kind. */
    private String answerFor(String offer) {
        // The answer is built as plain text with none of the codecs, ICE credentials or
        // fingerprints that the real native engine writes into its SDP.
        StringBuilder answer = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2).split(" ")[0];
                boolean sending = false;
                answer.append(line).append("\r\n");
                for (MediaStream stream : localStreams) {
                    for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                        answer.append("a=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
                        sending = true;
                    }
                }
                answer.append(sending ? "a=sendrecv\r\n" : "a=recvonly\r\n");
            } else if (line.startsWith("a=mid:")) {
                answer.append(line).append("\r\n");
            }
        }
        return answer.toString();
    }

    private void checkConnection() {
        if (localDescription == null || remoteDescription == null) {
            return;
        }
        if (!gathered) {
            gathered = true;
            // A single fixed loopback host candidate stands in for gathering. Real WebRTC gathers
            // candidates from network interfaces and the configured ICE servers, and reports
            // onIceGatheringChange and onSignalingChange, which this stub never calls.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        }
        if (!remoteCandidates.isEmpty() && iceConnectionState == IceConnectionState.NEW) {
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }
}
