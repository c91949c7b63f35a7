/*
 * Shared helpers for the SDK tests. freshApp resets the SDK's static state to what a new process
 * would have and makes a unique key; register posts that key to the service's test endpoint over
 * HTTPS; startHost and beginSession build the host activity and open a session. Robolectric keeps
 * the main looper paused, so every wait (waitUntil, dialog, Agent.next) runs the looper in a loop
 * while the network answers on socket and HTTP threads. Agent is a socket.io client acting as the
 * support agent: it queues each event it hears by name and puts its room id first on every emit.
 * Tests call freshApp, then build an Agent, then call beginSession.
 */
package com.zalvonia.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** What the tests share: the SDK as after an app start, the stand-in's test calls, the looper, dialogs, an agent. */
class Harness {
    /**
     * Base address for both the HTTPS test calls and the agent's socket.
     */
    static final String SERVICE = "https://support-service.example";

    /** A fresh process: the last one's connection gone, no controller, no message set, a key of the test's own. */
    static String freshApp() throws Exception {
        zalvoNiaController last = controller();
        Object connection = last == null ? null : field(last, "mWebRTCController");
        // The previous controller's socket is closed before the statics are cleared, since nothing
        // refers to it afterwards.
        if (connection != null) {
            ((Socket) field(connection, "mSocket")).close();
        }
        // Every declared field is set with a null owner, so each one must be a static reference
        // field; only the reconnect message gets its default text back.
        for (Field field : zalvoNia.class.getDeclaredFields()) {
            field.setAccessible(true);
            field.set(null, field.getName().equals("g_reconnectToHelpSessionMessage") ?
                    "Would you like to reconnect to help session in progress?" : null);
        }
        HostActivity.userName = "Jane";
        // A random key per test keeps each test's registration and support hours apart from the
        // others'.
        HostActivity.applicationKey = "key-" + UUID.randomUUID();
        return HostActivity.applicationKey;
    }

    static ActivityController<HostActivity> startHost() {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        idle();
        return host;
    }

    /** A help session with a registered key, its room taken by the agent, the widget shown. */
    static ActivityController<HostActivity> beginSession(String key, Agent agent) throws Exception {
        register(key, "[]");
        ActivityController<HostActivity> host = startHost();
        host.get().onHelpClicked();
        agent.takeHelpRequest();
        waitUntil("widget", () -> host.get().findViewById(R.id.message_view) != null);
        return host;
    }

    /** Types the text into the widget and presses send. */
    static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.send_message_field)).setText(text);
        activity.findViewById(R.id.ib_send).performClick();
        idle();
    }

    /** The texts of the widget's rows. */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.message_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds each row afresh; only the row's text before its
            // first line break is kept.
            texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString().split("\n")[0]);
        }
        return texts;
    }

    /** A test call to the stand-in; it is waited for while the stand-in starts. */
    static void standIn(String path, String body) throws Exception {
        // Connection errors are retried every 200 ms for up to 30 s and then rethrown; a reply of
        // 300 or above fails the assertion at once, without a retry.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(SERVICE + path).openConnection();
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                assertTrue(connection.getResponseCode() < 300);
                connection.disconnect();
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static void register(String key, String supportHours) throws Exception {
        // supportHours is inserted as raw JSON, so callers pass an array such as "[]".
        standIn("/stand-in/subscriptions", "{\"applicationKey\":\"" + key + "\",\"supportHours\":" + supportHours + "}");
    }

    static void idle() {
        // Runs only the tasks already due; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the network answers on other threads meanwhile. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of 20 s; the looper is idled before each check so that callbacks
        // posted from network threads have run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static AlertDialog dialog(String title) throws InterruptedException {
        waitUntil("dialog " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Matches the latest dialog only while it is showing and only on its exact title.
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    static zalvoNiaController controller() throws Exception {
        Field field = zalvoNia.class.getDeclaredField("g_zalvoNiaController");
        field.setAccessible(true);
        return (zalvoNiaController) field.get(null);
    }

    /** A support agent: a socket.io client of the test's own that hears of help requests and keeps each event. */
    static class Agent {
        final Socket socket;
        /**
         * One FIFO queue per event name, created by whichever of a listener or next() asks first;
         * the map is concurrent because listeners run on socket threads.
         */
        final Map<String, BlockingQueue<Object[]>> events = new ConcurrentHashMap<>();
        /**
         * Null until takeHelpRequest sets it; emit sends it as the first argument.
         */
        String roomId;

        Agent() throws Exception {
            IO.Options options = new IO.Options();
            // forceNew gives each Agent its own connection instead of a shared one; only the
            // websocket transport is used.
            options.forceNew = true;
            options.transports = new String[]{"websocket"};
            socket = IO.socket(SERVICE, options);
            for (String event : new String[]{"helpRequest", "reciveMessage", "requestScreenAnswer", "answer",
                    "candidate", "hangup", "updateLocationFromMobile", "leaveRoomFromMobile"}) {
                // Listeners are attached before connect so that no early event is lost.
                socket.on(event, args -> queue(event).add(args));
            }
            BlockingQueue<Object> online = new LinkedBlockingQueue<>();
            socket.connect();
            // The constructor returns only once the service acknowledges agentOnline.
            socket.emit("agentOnline", (Ack) args -> online.add(true));
            waitUntil("agent online", () -> !online.isEmpty());
        }

        BlockingQueue<Object[]> queue(String event) {
            return events.computeIfAbsent(event, name -> new LinkedBlockingQueue<>());
        }

        /** The next arguments of the event, the main looper running while it waits. */
        Object[] next(String event) throws InterruptedException {
            waitUntil(event, () -> !queue(event).isEmpty());
            // Each call consumes one arrival, oldest first.
            return queue(event).poll();
        }

        /** The next help request; the stand-in has put the agent in its room. */
        JSONObject takeHelpRequest() throws InterruptedException {
            JSONObject request = (JSONObject) next("helpRequest")[0];
            // optString yields an empty string when the request has no roomId.
            roomId = request.optString("roomId");
            return request;
        }

        void emit(String event, Object... args) {
            // For example, emit("sendMessage", "Hi", "A") sends roomId, "Hi", "A".
            Object[] withRoom = new Object[args.length + 1];
            withRoom[0] = roomId;
            System.arraycopy(args, 0, withRoom, 1, args.length);
            socket.emit(event, withRoom);
        }

        void close() {
            socket.close();
        }
    }
}
