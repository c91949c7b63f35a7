/* Stand-in for Google's WebRTC for Android (native, not served with this API): only the members the SDK calls. */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static Context applicationContext;

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public static void initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
                                                boolean videoCodecHwAcceleration) {
        applicationContext = context.getApplicationContext();
    }

    public PeerConnectionFactory(Options options) {
    }

    /** The capturer is handed the source's observer, so the frames it makes reach the source. */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.initialize(null, applicationContext, source.capturerObserver);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * Configuration and constraints are ignored here, so ICE servers have no effect; the real
     * factory builds the connection from them.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
