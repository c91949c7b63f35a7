/*
 * Drives support calls under Robolectric. Each test opens with fresh SDK state, a help session and
 * an Agent socket in its room; the agent then emits call events, and the test checks dialogs, the
 * answer SDP, audio routing, controls and captured screen frames. SDK internals are reached by
 * reflection, starting from the controller's mWebRTCController. acceptCall is the shared opening,
 * from the screen request to the SDP answer, and must run before a test touches the peer
 * connection or the capture source. The last two tests drive the screen capturer and the native
 * colour conversion directly.
 */
package com.zalvonia.android.sdk;

import static com.zalvonia.android.sdk.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoCapturer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * A minimal offer with one audio m-line (payload 111) and one video m-line (payload 96),
     * CRLF-terminated as SDP requires; the answer checks look for these same m-lines.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n";
    private Agent agent;
    private Activity activity;

    @Before public void setUp() throws Exception {
        agent = new Agent();
        // The agent is built first because beginSession blocks until that agent, already online,
        // receives the help request.
        activity = beginSession(freshApp(), agent).get();
    }

    @After public void tearDown() {
        agent.close();
    }

    /**
     * Depth-first search for a shown TextView with exactly this text, so a hidden HUD does not
     * count.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object webRTC() throws Exception {
        return field(controller(), "mWebRTCController");
    }

    /** The agent asks for the screen, the user accepts, a candidate comes early, then the offer; the answer SDP. */
    private String acceptCall() throws Exception {
        agent.emit("requestScreen");
        AlertDialog incoming = dialog("Incoming support call");
        assertEquals("Customer support representative would like to view your application screen and use voice"
                + " for communication", message(incoming));
        press(incoming, AlertDialog.BUTTON_POSITIVE);
        assertEquals(true, agent.next("requestScreenAnswer")[0]);
        assertTrue(showsText(activity.getWindow().getDecorView(), "Please Wait..."));

        // The candidate is sent ahead of the offer, so the SDK must still answer when a remote
        // candidate arrives before the remote description.
        agent.emit("candidate", "{\"id\":\"0\",\"label\":0,\"candidate\":\"candidate:2 1 udp 1 192.0.2.7 5000 typ host\"}");
        agent.emit("offer", new JSONObject().put("type", "offer").put("sdp", OFFER).toString());
        JSONObject answer = new JSONObject((String) agent.next("answer")[0]);
        assertEquals("answer", answer.getString("type"));
        return answer.getString("sdp");
    }

    @Test public void declineSendsOnlyTheAnswer() throws Exception {
        agent.emit("requestScreen");
        press(dialog("Incoming support call"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(false, agent.next("requestScreenAnswer")[0]);
        assertNull(field(webRTC(), "mFactory"));
        assertFalse(showsText(activity.getWindow().getDecorView(), "Please Wait..."));
    }

    /** Accept, offer, answer and candidates; connected: HUD gone, speaker and controls; mute; hangup. */
    @Test public void screenSharingCall() throws Exception {
        String sdp = acceptCall();
        // Each answered m-line must be followed directly by an msid for the SCREEN stream and by
        // sendrecv.
        assertTrue(sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:SCREEN SCREENa0\r\na=sendrecv"));
        assertTrue(sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:SCREEN SCREENv0\r\na=sendrecv"));
        assertTrue(new JSONObject((String) agent.next("candidate")[0]).getString("candidate").contains("typ host"));

        View mute = activity.findViewById(R.id.ib_mute);
        // The mute control shows only once the call is connected, so it serves as the connection
        // signal.
        waitUntil("call connected", mute::isShown);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(showsText(activity.getWindow().getDecorView(), "Please Wait..."));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_record_indicator_expanded).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_record_indicator_collapsed).getVisibility());

        // The same track object is read across both clicks: the first click clears its enabled
        // flag and the second sets it again.
        Object audioTrack = field(webRTC(), "mLocalAudioTrack");
        mute.performClick();
        assertFalse((Boolean) field(audioTrack, "enabled"));
        mute.performClick();
        assertTrue((Boolean) field(audioTrack, "enabled"));

        agent.emit("hangup");
        AlertDialog ended = dialog("Support call ended");
        assertTrue(message(ended).startsWith("Customer support representative is no longer viewing"));
        // Hangup must undo each connected-state change; the indicator becomes invisible rather
        // than gone.
        assertFalse(mute.isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_record_indicator_expanded).getVisibility());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(field(webRTC(), "mPeerConnection"));
    }

    /** Frames of the app's window, NV12-sized for it, reach the video source once a second until hangup. */
    @Test public void screenCapture() throws Exception {
        acceptCall();
        Object source = field(field(webRTC(), "mLocalScreenTrack"), "source");
        View window = activity.getWindow().getDecorView();
        int frames = field(source, "frames");
        assertTrue(frames >= 1);
        assertEquals(window.getWidth(), (int) field(source, "lastFrameWidth"));
        // NV12 is a full luma plane plus a half-size interleaved chroma plane, so a 4 x 2 window
        // gives 8 + 4 = 12 bytes.
        assertEquals(window.getWidth() * window.getHeight() * 3 / 2, ((byte[]) field(source, "lastFrame")).length);
        // 3.1 s of paused-looper time fires exactly three one-second ticks; the extra 100 ms keeps
        // the third tick inside the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(frames + 3, (int) field(source, "frames"));

        agent.emit("hangup");
        dialog("Support call ended");
        assertFalse(field(source, "capturing"));
        int last = field(source, "frames");
        // After hangup the stopped source gets no more frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(last, (int) field(source, "frames"));
    }

    /** Started from the video library's own thread, as it does: frames are drawn on the main thread, stamped in ns. */
    @Test public void captureFromTheLibrarysThread() throws Exception {
        List<Thread> threads = new ArrayList<>();
        List<Long> stamps = new ArrayList<>();
        zalvoNiaScreenCapturer capturer = new zalvoNiaScreenCapturer();
        capturer.initialize(null, activity, new VideoCapturer.CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { }

            @Override public void onCapturerStopped() { }

            @Override public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long time) {
                threads.add(Thread.currentThread());
                stamps.add(time);
            }
        });
        // startCapture runs on a thread that has ended before the looper runs, so any frame must
        // come from work posted to the main looper.
        Thread library = new Thread(() -> capturer.startCapture(100, 100, 30));
        library.start();
        library.join();
        // 1.1 s yields two frames, one at start and one a second later, stamped exactly
        // 1,000,000,000 ns apart because the looper clock moves in exact steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        capturer.stopCapture();
        assertEquals(List.of(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), threads);
        assertEquals(1_000_000_000L, stamps.get(1) - stamps.get(0));
    }

    /** BT.601 studio range for pure red, in an odd-sized image (libyuv's paths may round one apart). */
    @Test public void nativeConversionOfAKnownColour() {
        // A 3 x 2 image of opaque red ARGB, with a row stride of 3 * 4 = 12 bytes.
        int[] red = new int[3 * 2];
        java.util.Arrays.fill(red, 0xFFFF0000);
        byte[] nv12 = LibYUVWrapper.nativeARGBToNV12(red, 3 * 4, 3, 2);
        // Six luma bytes plus chroma rounded up to 2 columns by 1 row of U/V pairs gives 6 + 4 =
        // 10.
        assertEquals(3 * 2 + 4, nv12.length);
        for (int i = 0; i < 6; i++) {
            assertEquals(82, nv12[i] & 0xFF, 1);
        }
        // U and V are interleaved after the luma; only the first pair is checked.
        assertEquals(90, nv12[6] & 0xFF, 1);
        assertEquals(240, nv12[7] & 0xFF, 1);
    }
}
