/*
 * Runs a screen-sharing session in which the device answers a remote WebRTC offer that arrives
 * over a Socket.IO signaling connection. The constructor opens the socket. joinRoom registers the
 * room's event handlers, joins the room and posts an IP-based location. A "requestScreen" event
 * asks the Observer for consent, and a yes builds the peer connection factory. A later "offer"
 * builds the local screen, audio and optional camera streams and emits "token"; the "token" reply
 * builds the peer connection, replays buffered ICE candidates and runs the three-stage answer.
 * Callbacks that touch session state are re-posted to the main looper, and a "hangup" event
 * releases everything in stopScreenSharing.
 */
package com.zalvonia.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Acts as its own PeerConnection.Observer, so the connection built in onTURNToken reports ICE
 * state and local candidates back to this instance.
 */
class WebRTCController implements PeerConnection.Observer {
    /**
     * Every one of these callbacks is invoked from a Runnable posted to the main looper, so
     * implementations may touch UI directly.
     */
    public interface Observer {
        void onBeginScreenSharing();
        void onEndScreenSharing();
        /**
         * The payload fields are read in order: firstName, then message, then userName. If a field
         * is missing, it and every later field keep their defaults. For example,
         * {"firstName":"A","message":"hi"} gives message "hi", fromName "A" and userName null. The
         * date is the device's receipt time, not a server time.
         */
        void onReceiveMessage(String message, String fromName, String userName, Date date);
        /**
         * The answer decides whether the WebRTC factory is built and is relayed to the server as
         * "requestScreenAnswer". If answer is never called, nothing is sent back.
         */
        void onReceiveCall(CallAnswer answer);

        interface CallAnswer {
            void answer(boolean yes);
        }
    }

    private Observer mObserver;
    private Activity mActivity;

    private Socket mSocket;
    private String mRoomId;
    /**
     * The raw JSON offer, with "type" and "sdp", is held from the "offer" event until the "token"
     * event hands it to createAnswerStage1.
     */
    private String mOffer;
    /**
     * Holds remote candidates that arrive while mPeerConnection is still null; onTURNToken drains
     * and clears the list.
     */
    private ArrayList<IceCandidate> mTemporaryCandidates;

    /**
     * Null until the "token" event and null again after stopScreenSharing; onRTCCandidate uses
     * that null to choose between applying and buffering.
     */
    private PeerConnection mPeerConnection;

    /**
     * Built once in initializeWebRTC, which runs only after a yes answer; every stream and track
     * creation depends on it.
     */
    private PeerConnectionFactory mFactory;

    private MediaStream mLocalScreenStream;
    private MediaStream mLocalCameraStream;

    private VideoTrack mLocalScreenTrack;
    private VideoTrack mLocalCameraTrack;

    private AudioTrack mLocalAudioTrack;

    private zalvoNiaScreenCapturer mScreenCapturer;
    private VideoCapturer mCameraCapturer;

    private VideoSource mScreenVideoSource;
    private VideoSource mCameraVideoSource;
    private AudioSource mAudioSource;

    /**
     * Set once and never reset, not even by stopScreenSharing, so the factory is reused by later
     * sessions.
     */
    private boolean mInitializedWebRTC;

    /**
     * The caller's switch alone is not enough for a camera stream: the camera permission and a
     * back-facing camera are also required.
     */
    private boolean mCameraSharingAllowed;

    /**
     * Connects at once. Any failure while building the socket is rethrown as an unchecked
     * RuntimeException.
     */
    public WebRTCController(Activity activity, String signalingServer, boolean cameraSharingAllowed, Observer anObserver) {

        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            // With reconnection off, the client does not re-establish a dropped connection.
            options.reconnection = false;
            options.sslContext = null;
            options.secure = true;
            mSocket = IO.socket(signalingServer, options);
            mSocket.connect();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        mSocket.on("connect", new Emitter.Listener() {
            @Override public void call(Object... args) {

            }
        });

        mSocket.on("disconnect", new Emitter.Listener() {
            @Override public void call(Object... args) {

            }
        });

        mSocket.on("error", new Emitter.Listener() {
            @Override public void call(Object... args) {

            }
        });

        mSocket.on("connect_error", new Emitter.Listener() {
            @Override public void call(Object... args) {

            }
        });

        // setup observer for the interaction between webrtc and this controller
        mObserver = anObserver;
        mActivity = activity;
        mInitializedWebRTC = false;
        mCameraSharingAllowed = cameraSharingAllowed;
        mTemporaryCandidates = new ArrayList<>();
    }

    /**
     * Field trials and Android globals are process-wide, so the flag keeps them and the factory
     * from being set up twice. A networkIgnoreMask of 0 ignores no network types, and encryption
     * stays on.
     */
    private void initializeWebRTC() {
        if (!mInitializedWebRTC) {
            // Initialize the peer connection factory.
            PeerConnectionFactory.initializeFieldTrials("");
            PeerConnectionFactory.initializeAndroidGlobals(mActivity, true, false,
        false);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.networkIgnoreMask = 0;
            options.disableEncryption = false;
            options.disableNetworkMonitor = false;
            mFactory = new PeerConnectionFactory(options);

            mInitializedWebRTC = true;
        }
    }

    /**
     * Listeners are registered before the join is emitted, so replies to the join are handled.
     * Each call adds a further set of listeners to the same socket.
     */
    public void joinRoom(String roomId) {
        mRoomId = roomId;
        mSocket.on("ready", new Emitter.Listener() {
            @Override public void call(Object... args) {

            }
        });

        mSocket.on("offer", new Emitter.Listener() {
            @Override public void call(Object... args) {
                // The offer arrives as a JSON string; it is parsed later, in createAnswerStage1,
                // once the peer connection exists.
                final String offer = (String)args[0];
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post( new Runnable()
                {
                    @Override
                    public void run() {
                        onRTCOffer(offer);
                    }
                });

            }
        });

        mSocket.on("reciveMessage", new Emitter.Listener() {
            @Override public void call(Object... args) {
                String message = null;
                String firstName = "Anonymous";
                String uniqueUserId = null;
                try {
                    // The cast assumes the first argument is a JSONObject.
                    JSONObject messageData = (JSONObject)args[0];
                    firstName = messageData.getString("firstName");
                    message = messageData.getString("message");
                    uniqueUserId = messageData.getString("userName");
                } catch (JSONException e) {

                }

                // Pass the message to the observer on the main thread
                final String finalMessage = message;
                final String finalFirstName = firstName;
                final String finalUniqueUserId = uniqueUserId;
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post( new Runnable()
                {
                    @Override
                    public void run() {
                        mObserver.onReceiveMessage(
                                finalMessage,
                                finalFirstName,
                                finalUniqueUserId,
                                new Date()
                        );
                    }
                });

            }
        });

        // The observer is told first, then all capture, track and connection resources are
        // released. The socket itself stays connected.
        mSocket.on("hangup", new Emitter.Listener() {
            @Override public void call(Object... args) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post( new Runnable()
                {
                    @Override
                    public void run() {
                        mObserver.onEndScreenSharing();
                        stopScreenSharing();
                    }
                });
            }
        });

        mSocket.on("requestScreen", new Emitter.Listener() {
            @Override public void call(Object... args) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post( new Runnable()
                {
                    @Override
                    public void run() {
                        onRequestScreen();
                    }
                });
            }
        });

        mSocket.on("requestScreenAnswer", new Emitter.Listener() {
            @Override public void call(Object... args) {

            }
        });

        mSocket.on("candidate", new Emitter.Listener() {
            @Override public void call(Object... args) {
                // Like the offer, the candidate is a JSON string, with "id", "candidate" and
                // "label" keys.
                final String candidate = (String)args[0];
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRTCCandidate(candidate);
                    }
                });
            }
        });

        mSocket.on("token", new Emitter.Listener() {
            // The payload is ignored; the event only signals that the connection may now be built.
            @Override public void call(Object... args) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTURNToken();
                    }
                });
            }
        });

        // Join room
        mSocket.emit("joinRoom", mRoomId);

        // Report the device's approximate location to the room
        determineLocation();
    }

    /**
     * An AsyncTask performs the GET on a background thread and delivers the result to
     * onPostExecute on the main thread. Any exception, a non-200 status, or a Content-Type that is
     * not exactly "application/json" yields null, and then nothing is emitted.
     */
    private void determineLocation() {

        final AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                HttpsURLConnection urlConnection = null;
                try {
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the platform defaults.
                    sslcontext.init(null,  null,  new SecureRandom());
                    String serviceString = "https://ipapi.co/json";
                    URL url = new URL(serviceString);
                    urlConnection = (HttpsURLConnection)url.openConnection();
                    urlConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
                    // Both the read and connect timeouts are 50000 ms, so a stalled lookup can
                    // hold the background task for up to 50 seconds per phase.
                    urlConnection.setReadTimeout(50000);
                    urlConnection.setConnectTimeout(50000);
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept", "*/*");
                    urlConnection.setRequestProperty("User-Agent", "");
                    urlConnection.connect();

                    JSONObject jsonResult = null;
                    int code = urlConnection.getResponseCode();
                    String responseType = urlConnection.getHeaderField("Content-Type");
                    // The comparison is an exact string match, so a header carrying parameters
                    // such as "application/json; charset=utf-8" does not match.
                    if (code == HttpsURLConnection.HTTP_OK && responseType.equals("application/json")) {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        StringBuilder responseStrBuilder = new StringBuilder();

                        String inputStr;
                        // readLine drops line breaks; the joined text still parses, because
                        // newlines in JSON are only whitespace.
                        while ((inputStr = streamReader.readLine()) != null) {
                            responseStrBuilder.append(inputStr);
                        }

                        jsonResult = new JSONObject(responseStrBuilder.toString());
                    }

                    return jsonResult;
                } catch (Exception e) {
                    return null;
                } finally {
                    if (null != urlConnection) {
                        urlConnection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // The instanceof test also rejects the null result from any failure path.
                if (result instanceof JSONObject) {
                    JSONObject jsonResult = (JSONObject) result;
                    try {
                        double lat = jsonResult.getDouble("latitude");
                        double longitude = jsonResult.getDouble("longitude");
                        // Sends the room id, latitude and longitude as three separate arguments.
                        // If either coordinate is missing, the emit is skipped.
                        mSocket.emit("updateLocationFromMobile", mRoomId, lat, longitude);
                    } catch (JSONException ignored) {

                    }
                }
            }
        };

        task.execute();
    }

    /**
     * The factory is built only on a yes, but the answer is emitted in both cases, so the server
     * learns of a refusal too.
     */
    private void onRequestScreen() {
        mObserver.onReceiveCall(new Observer.CallAnswer() {
            @Override
            public void answer(boolean yes) {
                if (yes) {
                    initializeWebRTC();
                }

                mSocket.emit("requestScreenAnswer", mRoomId, yes);
            }
        });
    }

    /**
     * Needs mFactory, so it depends on an earlier yes answer. The streams are built here but
     * attached to the connection only when the requested "token" arrives.
     */
    private void onRTCOffer(String rtcOffer) {
        mOffer = rtcOffer;
        createLocalScreenStream();
        createLocalCameraStream();
        mSocket.emit("token");
    }

    /**
     * Builds the ICE configuration from one STUN and one TURN server and creates the connection
     * with this controller as observer. It then attaches the screen stream, and the camera stream
     * when one exists. The buffered candidates are replayed and the list cleared, so none is
     * applied twice, and finally the stored offer is answered.
     */
    private void onTURNToken() {
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(defaultSTUNServer());
        iceServers.add(defaultTURNServer());

        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        mPeerConnection = mFactory.createPeerConnection(config,
                defaultPeerConnectionConstraints(), this);
        mPeerConnection.addStream(mLocalScreenStream);
        if (mLocalCameraStream != null) {
            mPeerConnection.addStream(mLocalCameraStream);
        }

        for (IceCandidate aCandidate : mTemporaryCandidates) {
            mPeerConnection.addIceCandidate(aCandidate);
        }

        mTemporaryCandidates.clear();

        createAnswerStage1(mOffer);

    }

    /**
     * Parse failures leave the defaults in place, and a candidate is still built from them. The
     * candidate is applied at once when the connection exists, and buffered otherwise.
     */
    private void onRTCCandidate(String rtcCandidate) {
        String candidateID = "";
        String candidateCandidate = "";
        int candidateLabel = 0;
        try {
            JSONObject candidateJSON = new JSONObject(rtcCandidate);
            candidateID = candidateJSON.getString("id");
            candidateCandidate = candidateJSON.getString("candidate");
            candidateLabel = candidateJSON.getInt("label");
        } catch (JSONException ignored) {

        }

        IceCandidate iceCandidate = new IceCandidate(candidateID, candidateLabel,
                candidateCandidate);

        if (mPeerConnection != null) {
            mPeerConnection.addIceCandidate(iceCandidate);
        } else {
            mTemporaryCandidates.add(iceCandidate);
        }
    }

//    Answer creation

    private void createAnswerStage1(String rtcOffer) {
        // Stage one parses the offer and sets it as the remote description. fromCanonicalForm maps
        // the lowercase "offer" to Type.OFFER. Each stage moves to the next only from its success
        // callback, posted to the main thread. A failure callback does nothing, so the chain stops
        // there.
        String type = "offer";
        String sdp = "";

        SessionDescription.Type sdpType = SessionDescription.Type.OFFER;
        try {
            JSONObject offerJSON = new JSONObject(rtcOffer);
            type = offerJSON.getString("type");
            sdp = offerJSON.getString("sdp");

            sdpType = SessionDescription.Type.fromCanonicalForm(type);
        } catch (JSONException ignored) {

        }

        SessionDescription sessionDescription = new SessionDescription(sdpType, sdp);
        mPeerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {

            }

            @Override
            public void onSetSuccess() {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post( new Runnable()
                {
                    @Override
                    public void run() {
                        createAnswerStage2();
                    }
                });
            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, sessionDescription);
    }

    /**
     * Stage two asks for an answer under defaultOfferAnswerConstraints. The resulting SDP arrives
     * on a WebRTC thread and is handed to stage three on the main thread.
     */
    private void createAnswerStage2() {
        mPeerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createAnswerStage3(sessionDescription);
                    }
                });
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, defaultOfferAnswerConstraints());
    }

    /**
     * Stage three emits the answer right after requesting setLocalDescription, without waiting for
     * onSetSuccess.
     */
    private void createAnswerStage3(final SessionDescription sessionDescription) {
        mPeerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                    /* do nothing */
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, sessionDescription);

        JSONObject answer = new JSONObject();
        try {
            // canonicalForm gives the lowercase name, here "answer", so the reply mirrors the
            // {"type","sdp"} shape of the incoming offer.
            answer.put("type", sessionDescription.type.canonicalForm());
            answer.put("sdp", sessionDescription.description);
        } catch (JSONException ignored) {

        }

        mSocket.emit("answer", mRoomId, answer.toString());
    }

    private MediaConstraints defaultPeerConnectionConstraints() {
        MediaConstraints pcConstraints = new MediaConstraints();
        // An optional constraint, so the connection is still created where the key is unsupported.
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return pcConstraints;
    }

    private MediaConstraints defaultOfferAnswerConstraints() {
        MediaConstraints offerConstraints = new MediaConstraints();
        // A mandatory constraint marks the answer as willing to receive the remote side's audio.
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "true"));

        return offerConstraints;
    }

    private MediaConstraints defaultMediaStreamConstraints() {
        return new MediaConstraints();
    }

    /**
     * The STUN and TURN addresses and the TURN credentials are fixed here and are not taken from
     * the token event.
     */
    private PeerConnection.IceServer defaultSTUNServer() {
        return new PeerConnection.IceServer("stun:media.example:3478");
    }

    private PeerConnection.IceServer defaultTURNServer() {
        return new PeerConnection.IceServer("turn:media.example:3478",
                "YOUR_TURN_USERNAME", "YOUR_TURN_PASSWORD");
    }

    /**
     * Checks only whether the CAMERA permission is already granted; it never requests it.
     */
    private boolean isCameraPermissionEnabled() {
        PackageManager pm = mActivity.getPackageManager();
        return (pm.checkPermission(Manifest.permission.CAMERA,
                mActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true only when the permission is granted and at least one back-facing camera exists.
     * Camera2 is used where the device supports it; otherwise Camera1, with texture capture turned
     * off.
     */
    public boolean isCameraCaptureSupported() {
        if (!isCameraPermissionEnabled()) {
            return false;
        }

        CameraEnumerator enumerator = null;

        if (Camera2Enumerator.isSupported(mActivity)) {
            enumerator = new Camera2Enumerator(mActivity);
        } else {
            enumerator = new Camera1Enumerator(false);
        }

        String[] deviceNames = enumerator.getDeviceNames();


        for (String name : deviceNames) {
            if (enumerator.isBackFacing(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the first back-facing camera whose capturer is created successfully. Capture starts at
     * 100x100 and 30 fps. The track starts disabled and sends nothing until
     * setCameraCaptureEnabled(true).
     */
    private VideoTrack createLocalCameraTrack() {
        CameraEnumerator enumerator = null;

        if (Camera2Enumerator.isSupported(mActivity)) {
            enumerator = new Camera2Enumerator(mActivity);
        } else {
            enumerator = new Camera1Enumerator(false);
        }

        String[] deviceNames = enumerator.getDeviceNames();
        CameraVideoCapturer videoCapturer = null;


        for (String name : deviceNames) {
            if (enumerator.isBackFacing(name)) {
                videoCapturer = enumerator.createCapturer(name, null);

                if (null != videoCapturer) {
                    break;
                }
            }
        }

        VideoSource videoSource = mFactory.createVideoSource(videoCapturer);
        this.mCameraCapturer = videoCapturer;
        mCameraVideoSource = videoSource;
        videoCapturer.startCapture(100, 100, 30);

        VideoTrack videoTrack =
                mFactory.createVideoTrack("CAMERAv0", videoSource);
        videoTrack.setEnabled(false);

        return videoTrack;
    }

    /**
     * If the conditions fail, mLocalCameraStream stays null; onTURNToken and stopScreenSharing
     * both check for that.
     */
    private void createLocalCameraStream() {
        if (mCameraSharingAllowed && isCameraCaptureSupported()) {
            mLocalCameraStream = mFactory.createLocalMediaStream("CAMERA");
            VideoTrack videoTrack = createLocalCameraTrack();

            if (null != videoTrack) {
                mLocalCameraStream.addTrack(videoTrack);

                mLocalCameraTrack = videoTrack;
            }
        }
    }

    /**
     * Capture starts at once at 100x100 and 30 fps. Unlike the camera track, this track is enabled
     * from the start.
     */
    private VideoTrack createLocalScreenTrack() {
        mScreenCapturer = new zalvoNiaScreenCapturer();
        VideoCapturer videoCapturer = mScreenCapturer;
        VideoSource videoSource = mFactory.createVideoSource(videoCapturer);
        mScreenVideoSource = videoSource;
        videoCapturer.startCapture(100, 100, 30);

        VideoTrack videoTrack =
                mFactory.createVideoTrack("SCREENv0", videoSource);
        videoTrack.setEnabled(true);

        return videoTrack;
    }

    private void createLocalScreenStream() {
        mLocalScreenStream = mFactory.createLocalMediaStream("SCREEN");
        VideoTrack videoTrack = createLocalScreenTrack();

        if (null != videoTrack) {
            mLocalScreenStream.addTrack(videoTrack);

            mLocalScreenTrack = videoTrack;
        }

        //Audio
        AudioSource audioSource = mFactory.createAudioSource(defaultMediaStreamConstraints());
        mAudioSource = audioSource;
        AudioTrack audioTrack =
                mFactory.createAudioTrack("SCREENa0", audioSource);

        if (null != audioTrack) {
            audioTrack.setEnabled(true);
            mLocalScreenStream.addTrack(audioTrack);

            mLocalAudioTrack = audioTrack;
        }
    }


    /**
     * Does nothing while there is no camera track, for example before an offer or after a hangup.
     */
    public void setCameraCaptureEnabled(boolean enabled) {
        if (null != mLocalCameraTrack) {
            mLocalCameraTrack.setEnabled(enabled);
        }
    }

    /**
     * Needs an active session: mLocalAudioTrack is null before the first offer and after
     * stopScreenSharing.
     */
    public void setAudioMute(boolean mute) {
        mLocalAudioTrack.setEnabled(!mute);
    }

    /**
     * Order: stop capture, detach tracks, detach streams, dispose the peer connection, then the
     * sources. Each field is nulled after release, so a second hangup skips what is already gone.
     */
    private void stopScreenSharing() {
        if (null != mScreenCapturer) {
            mScreenCapturer.stopCapture();
            mScreenCapturer.dispose();
            mScreenCapturer = null;
        }

        // CameraVideoCapturer.stopCapture declares InterruptedException, hence the catch. dispose
        // runs even when the stop is interrupted.
        if (null != mCameraCapturer) {
            try {
                mCameraCapturer.stopCapture();
            } catch (InterruptedException e) {

            }
            mCameraCapturer.dispose();
            mCameraCapturer = null;
        }

        if (null != mLocalScreenStream && null != mLocalAudioTrack) {
            mLocalScreenStream.removeTrack(mLocalAudioTrack);
            mLocalAudioTrack.dispose();
            mLocalAudioTrack = null;
        }

        if (null != mLocalScreenStream && null != mLocalScreenTrack) {
            mLocalScreenStream.removeTrack(mLocalScreenTrack);

            mLocalScreenTrack = null;
        }

        if (null != mLocalCameraStream && null != mLocalCameraTrack) {
            mLocalCameraStream.removeTrack(mLocalCameraTrack);

            mLocalCameraTrack = null;
        }

        // Both streams are nulled only inside this block. If no connection was ever built, the
        // stream fields keep their last values.
        if (null != mPeerConnection) {
            mPeerConnection.removeStream(mLocalScreenStream);
            mLocalScreenStream = null;

            if (null != mLocalCameraStream) {
                mPeerConnection.removeStream(mLocalCameraStream);
            }

            mLocalCameraStream = null;

            mPeerConnection.dispose();
            mPeerConnection = null;
        }

        if (null != mScreenVideoSource) {
            mScreenVideoSource.dispose();
            mScreenVideoSource = null;
        }

        if (null != mCameraVideoSource) {
            mCameraVideoSource.dispose();
            mCameraVideoSource = null;
        }

        if (null != mAudioSource) {
            mAudioSource.dispose();
            mAudioSource = null;
        }
    }

    /**
     * Sends "hangup" to the room but does not release local media; stopScreenSharing runs only
     * when a "hangup" event is received. The socket is cleared of listeners and closed only when
     * the server acknowledges "leaveRoomFromMobile"; without that ack it stays open. The ack runs
     * on the socket's thread.
     */
    public void disconnect() {
        mSocket.emit("hangup", mRoomId);

        mSocket.emit("leaveRoomFromMobile", mRoomId, new Ack() {
            @Override
            public void call(Object... args) {
                mSocket.off();
                mSocket.close();
            }
        });
    }

    /**
     * Emits the room id, text and sender name; the message is not echoed to the local observer.
     */
    public void sendMessageFromUser(String message, String userName) {
        mSocket.emit("sendMessage", mRoomId, message, userName);
    }

    /**********************************************************************************************
     * Peer Connection Observer
     **********************************************************************************************/
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }

    /**
     * Fires onBeginScreenSharing on every transition into CONNECTED. Other states are ignored, so
     * the end callback comes only from a "hangup" event.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObserver.onBeginScreenSharing();
                }
            });
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

    }

    /**
     * Uses the same "id", "candidate" and "label" keys that onRTCCandidate reads, so both
     * directions share one format. The JSON is built on the WebRTC thread and emitted from the
     * main thread.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        final JSONObject jsonCandidate = new JSONObject();
        try {
            jsonCandidate.put("id", iceCandidate.sdpMid);
            jsonCandidate.put("candidate", iceCandidate.sdp);
            jsonCandidate.put("label", iceCandidate.sdpMLineIndex);
        } catch (JSONException ignored) {

        }

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mSocket.emit("candidate", mRoomId, jsonCandidate.toString());
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    /**
     * Remote streams are neither rendered nor kept; this side only sends media.
     */
    @Override
    public void onAddStream(MediaStream mediaStream) {

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }
}
