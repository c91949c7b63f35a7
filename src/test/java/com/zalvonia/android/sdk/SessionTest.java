/*
 * Tests the open session: chat rows and the collapsed badge, moving and resizing the widget, the
 * location sent to the agent, ending a session, and restoring a saved session after a simulated
 * restart. Each test starts with a fresh key and an online Agent, and most open a session through
 * beginSession. touch dispatches one single-pointer event and idles the looper, while later
 * advances the looper clock one second so that delayed work such as snapping can finish.
 * restartApp mimics process death by destroying the host, detaching the old controller's callbacks
 * and resetting state with freshApp.
 */
package com.zalvonia.android.sdk;

import static com.zalvonia.android.sdk.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private String key;
    private Agent agent;

    @Before public void setUp() throws Exception {
        key = freshApp();
        agent = new Agent();
    }

    @After public void tearDown() {
        agent.close();
    }

    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** A drag of the collapsed button from where it is to (x, y), then where it snapped to. */
    private static float[] drag(View wrapper, float x, float y) {
        // The down event starts from the view's current position in its parent.
        touch(wrapper, MotionEvent.ACTION_DOWN, wrapper.getX(), wrapper.getY());
        touch(wrapper, MotionEvent.ACTION_MOVE, x, y);
        touch(wrapper, MotionEvent.ACTION_UP, x, y);
        later();
        return new float[]{wrapper.getX(), wrapper.getY()};
    }

    /** Sent and received messages, non-ASCII too, become rows in order and are saved; the badge counts them. */
    @Test public void chat() throws Exception {
        HostActivity.userName = "Zoë";
        Activity activity = beginSession(key, agent).get();
        // An empty send produces neither a row nor a message, so the first message the agent hears
        // is the next one.
        send(activity, "");
        send(activity, "Danke schön");
        JSONObject echo = (JSONObject) agent.next("reciveMessage")[0];
        assertEquals("Danke schön", echo.getString("message"));
        assertEquals("Zoë", echo.getString("userName"));
        // Two rows: the welcome message and the sent one.
        waitUntil("echo row", () -> rows(activity).size() == 2);

        activity.findViewById(R.id.ib_collapse).performClick();
        View expand = activity.findViewById(R.id.ib_expand_button);
        // The badge is the second child beside the expand button.
        TextView badge = (TextView) ((ViewGroup) expand.getParent()).getChildAt(1);
        // sendMessage takes the text and then the agent's name; non-ASCII text is included.
        agent.emit("sendMessage", "How can I help?", "Agent Smith");
        agent.emit("sendMessage", "Sind Sie da? ✓", "Agent Smith");
        waitUntil("agent rows", () -> rows(activity).size() == 4);
        assertEquals(Arrays.asList("Hi! How can we help?", "Danke schön", "How can I help?", "Sind Sie da? ✓"),
                rows(activity));
        assertTrue(badge.isShown());
        // The badge counts the two messages received while collapsed.
        assertEquals("2", badge.getText().toString());
        assertTrue(activity.getSharedPreferences("zalvoNiaHelpSessionData", Context.MODE_PRIVATE)
                .contains("chatTranscript"));

        View wrapper = activity.findViewById(R.id.rl_collapsed_wrapper);
        // A 2-pixel movement between down and up still counts as a tap, which expands the widget
        // and clears the badge.
        touch(wrapper, MotionEvent.ACTION_DOWN, 10, 300);
        touch(wrapper, MotionEvent.ACTION_UP, 12, 302);
        assertTrue(activity.findViewById(R.id.message_view).isShown());
        assertFalse(badge.isShown());
    }

    /** Collapse and expand, drag and snap, the keyboard, an orientation change, pause and resume. */
    @Test public void widgetHandling() throws Exception {
        ActivityController<HostActivity> host = beginSession(key, agent);
        Activity activity = host.get();
        View content = activity.findViewById(android.R.id.content);
        View wrapper = activity.findViewById(R.id.rl_collapsed_wrapper);
        activity.findViewById(R.id.ib_collapse).performClick();
        later();
        assertTrue(wrapper.isShown());
        assertFalse(activity.findViewById(R.id.message_view).isShown());

        // The x at which the collapsed button touches the right edge.
        int right = content.getWidth() - wrapper.getWidth();
        // Dropped 10 px from the right edge, the button snaps to that edge and keeps its y.
        assertArrayEquals(new float[]{right, 150}, drag(wrapper, right - 10, 150), 0);
        // At (60, 60) the button is 60 px from both the left and the top edge; it snaps to the top
        // and keeps its x.
        assertArrayEquals(new float[]{60, 0}, drag(wrapper, 60, 60), 0);

        touch(wrapper, MotionEvent.ACTION_DOWN, 60, 0);
        touch(wrapper, MotionEvent.ACTION_UP, 60, 0);
        assertTrue(activity.findViewById(R.id.message_view).isShown());
        View expanded = activity.findViewById(R.id.rl_expanded_wrapper);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, expanded.getLayoutParams().height);
        // A keyboard takes the lower part of the visible frame
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A display height of 220 mimics a keyboard: the expanded panel's height becomes 220 - 5 =
        // 215, and its top moves to the content height minus 220.
        display.setHeight(220);
        content.requestLayout();
        idle();
        assertEquals(215, expanded.getLayoutParams().height);
        assertEquals(((ViewGroup) content).getChildAt(0).getHeight() - 220, expanded.getY(), 0);
        display.setHeight(content.getRootView().getHeight());
        content.requestLayout();
        idle();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, expanded.getLayoutParams().height);
        // With the full height back, the panel wraps its content again and sits 5 px from the top,
        // the same margin taken off the 220.
        assertEquals(5, expanded.getY(), 0);

        activity.findViewById(R.id.ib_collapse).performClick();
        later();
        drag(wrapper, right - 10, 150);
        // Switching to landscape and dispatching a resize widens the content; after snapping, the
        // button must lie on some edge.
        RuntimeEnvironment.setQualifiers("+land");
        activity.getApplication().onConfigurationChanged(activity.getResources().getConfiguration());
        ((ShadowViewRootImpl) Shadow.extract(content.getViewRootImpl())).callDispatchResized();
        later();
        int width = content.getWidth() - wrapper.getWidth();
        int height = content.getHeight() - wrapper.getHeight();
        assertTrue(width > right);
        assertTrue(wrapper.getX() == 0 || wrapper.getY() == 0 || wrapper.getX() == width || wrapper.getY() == height);

        // Pausing removes the widget, and a new host start shows the session collapsed.
        host.pause();
        assertNull(activity.findViewById(R.id.message_view));
        Activity next = startHost().get();
        assertNotNull(next.findViewById(R.id.rl_collapsed_wrapper));
    }

    /** The agent hears the location the geo-IP service gives for this machine. */
    @Test public void location() throws Exception {
        beginSession(key, agent);
        // The arguments are latitude and then longitude, compared exactly with a fresh lookup made
        // from the same machine.
        Object[] location = agent.next("updateLocationFromMobile");
        URLConnection geo = new URL("https://ipapi.co/json").openConnection();
        JSONObject expected = new JSONObject(new String(geo.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(expected.getDouble("latitude"), ((Number) location[0]).doubleValue(), 0);
        assertEquals(expected.getDouble("longitude"), ((Number) location[1]).doubleValue(), 0);
    }

    /** Exit before a message ends at once; after one it asks, No keeps the session, Yes ends it. */
    @Test public void endSession() throws Exception {
        ActivityController<HostActivity> host = beginSession(key, agent);
        Activity activity = host.get();
        // With only the welcome row, exit ends the session without a dialog.
        activity.findViewById(R.id.ib_exit).performClick();
        assertNull(activity.findViewById(R.id.message_view));
        agent.next("leaveRoomFromMobile");

        ((HostActivity) activity).onHelpClicked();
        agent.takeHelpRequest();
        waitUntil("widget", () -> activity.findViewById(R.id.message_view) != null);
        // Kept now so that its closing can be checked after the session ends.
        Socket socket = field(field(controller(), "mWebRTCController"), "mSocket");
        send(activity, "Hello");
        waitUntil("echo row", () -> rows(activity).size() == 2);
        activity.findViewById(R.id.ib_exit).performClick();
        AlertDialog confirm = dialog("End support session");
        assertEquals("Are you sure you wish to disconnect from support?", message(confirm));
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.findViewById(R.id.message_view).isShown());

        activity.findViewById(R.id.ib_exit).performClick();
        press(dialog("End support session"), AlertDialog.BUTTON_POSITIVE);
        assertNull(activity.findViewById(R.id.message_view));
        // Each event queue is read on its own, so the relative order of hangup and
        // leaveRoomFromMobile is not checked.
        agent.next("hangup");
        agent.next("leaveRoomFromMobile");
        waitUntil("socket closed", () -> !socket.connected());
        // The saved session data is cleared.
        assertTrue(activity.getSharedPreferences("zalvoNiaHelpSessionData", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /** As when the app's process ends: the activity goes, and so do the SDK's connection and its callbacks. */
    private static void restartApp(ActivityController<HostActivity> host) throws Exception {
        host.pause().stop().destroy();
        zalvoNiaController old = controller();
        // The controller implements both callback interfaces and is detached from both, so it no
        // longer reacts to the next host activity.
        host.get().getApplication().unregisterActivityLifecycleCallbacks(old);
        host.get().getApplication().unregisterComponentCallbacks(old);
        // freshApp also closes the old socket and resets the reconnect message, so a custom
        // message must be set after it.
        freshApp();
    }

    /** A session left with a message is offered at the next start: Yes rejoins it with its rows, No discards it. */
    @Test public void restore() throws Exception {
        ActivityController<HostActivity> host = beginSession(key, agent);
        send(host.get(), "Hello");
        waitUntil("echo row", () -> rows(host.get()).size() == 2);
        restartApp(host);

        zalvoNia.setReconnectToHelpSessionMessage("Continue where you left off?");
        ActivityController<HostActivity> restarted = startHost();
        AlertDialog offer = dialog("Restore support session?");
        assertEquals("Continue where you left off?", message(offer));
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Activity activity = restarted.get();
        waitUntil("widget", () -> activity.findViewById(R.id.message_view) != null);
        // Rows come back from the saved transcript, in order.
        assertEquals(Arrays.asList("Hi! How can we help?", "Hello"), rows(activity));
        agent.emit("sendMessage", "Welcome back", "Agent Smith");
        // A new agent message arrives, so the restored session is in the same room.
        waitUntil("row in the same room", () -> rows(activity).size() == 3);

        restartApp(restarted);
        ActivityController<HostActivity> declined = startHost();
        press(dialog("Restore support session?"), AlertDialog.BUTTON_NEGATIVE);
        restartApp(declined);
        startHost();
        // After a decline nothing is offered at the next start, and no dialog is showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
