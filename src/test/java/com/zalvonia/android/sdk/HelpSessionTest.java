/*
 * Tests what starting a help session sends and shows, and each way the start is refused. setUp
 * gives every test a fresh, unregistered key. The refusal test registers that key with different
 * support hours and raises the service's minimum protocol version. tearDown puts that version back
 * to 2 so that no later test inherits a raised one.
 */
package com.zalvonia.android.sdk;

import static com.zalvonia.android.sdk.Harness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HelpSessionTest {
    private String key;
    private Agent agent;

    @Before public void setUp() throws Exception {
        key = freshApp();
    }

    @After public void tearDown() throws Exception {
        // Runs even after a failed test, so a raised minimum version never carries over.
        standIn("/stand-in/minimum-protocol", "{\"version\":2}");
        if (agent != null) {
            agent.close();
        }
    }

    /** The widget shows with the welcome message first, and the agent finds the room with the user and data. */
    @Test public void beginHelpSession() throws Exception {
        register(key, "[]");
        agent = new Agent();
        // A non-ASCII name checks that the text survives the trip to the agent.
        HostActivity.userName = "Zoë";
        ActivityController<HostActivity> host = startHost();
        host.get().onHelpClicked();

        JSONObject request = agent.takeHelpRequest();
        assertEquals("Zoë", request.getString("mobileUserName"));
        // HostActivity's single entry becomes an array of key/value objects.
        assertEquals("[{\"key\":\"plan\",\"value\":\"gold\"}]", request.getJSONArray("customData").toString());
        assertEquals(2, request.getInt("messagingProtocolVersion"));
        assertFalse(request.has("applicationKey"));

        waitUntil("widget", () -> host.get().findViewById(R.id.message_view) != null);
        ListView messages = host.get().findViewById(R.id.message_view);
        assertTrue(messages.isShown());
        assertEquals(1, messages.getAdapter().getCount());
        TextView first = (TextView) messages.getAdapter().getView(0, null, messages);
        assertTrue(first.getText().toString().startsWith("Hi! How can we help?"));
    }

    /** Each refusal is its own dialog, and OK ends the session so that the next one is accepted. */
    @Test public void refusalsEndTheSession() throws Exception {
        // Before the key is registered, the attempt is refused with this configured message.
        zalvoNia.setInAppSupportServiceUnavailableMessage("Please try later");
        ActivityController<HostActivity> host = startHost();

        host.get().onHelpClicked();
        AlertDialog notCurrent = dialog("In-app support unavailable");
        assertEquals("Please try later", message(notCurrent));
        press(notCurrent, AlertDialog.BUTTON_POSITIVE);

        // getDayOfWeek runs from 1 (Monday) to 7 (Sunday), and % 7 maps Sunday to 0 to index the
        // days array; for example, Saturday gives 6, tomorrow 0 and later 1. Etc/GMT+4 is four
        // hours behind UTC.
        int today = LocalDate.now(ZoneId.of("Etc/GMT+4")).getDayOfWeek().getValue() % 7;
        int tomorrow = (today + 1) % 7;
        int later = (today + 2) % 7;
        // No hours today, so support is closed now; tomorrow runs 09:00 to 17:30 and the day after
        // is all day.
        register(key, "[{\"eventId\":" + later + ",\"allDay\":true,\"timeZone\":\"Etc/GMT+4\"},"
                + "{\"eventId\":" + tomorrow + ",\"allDay\":false,\"start\":\"09:00:00\",\"end\":\"17:30:00\","
                + "\"timeZone\":\"Etc/GMT+4\"}]");
        TimeZone deviceZone = TimeZone.getDefault();
        // With the device in UTC the hours appear converted, so 09:00 and 17:30 at UTC-4 become
        // 01:00 PM and 09:30 PM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            host.get().onHelpClicked();
            AlertDialog offline = dialog("Support is currently unavailable");
            String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
            String tomorrowLine = days[tomorrow] + ": 01:00 PM - 09:30 PM";
            String laterLine = days[later] + ": All day";
            // Lines are ordered by day index, so when tomorrow is 6 and later is 0 the all-day
            // line comes first.
            assertEquals("Please try again during regular support hours:\n"
                    + (tomorrow < later ? tomorrowLine + "\n" + laterLine : laterLine + "\n" + tomorrowLine),
                    message(offline));
            press(offline, AlertDialog.BUTTON_POSITIVE);
        } finally {
            TimeZone.setDefault(deviceZone);
        }

        register(key, "[]");
        // A minimum version of 3 is above the 2 the SDK sends, so an update is demanded.
        standIn("/stand-in/minimum-protocol", "{\"version\":3}");
        host.get().onHelpClicked();
        AlertDialog update = dialog("Application update required");
        assertEquals("Please download the latest version of this application to use in-app support functionality.",
                message(update));
        press(update, AlertDialog.BUTTON_POSITIVE);
        standIn("/stand-in/minimum-protocol", "{\"version\":2}");

        // A request the service refuses with a non-200 status: more custom data than it takes
        zalvoNia.beginHelpSession(host.get(), "Jane",
                Collections.singletonMap("log", new String(new char[70000]).replace('\0', 'x')));
        AlertDialog tooLarge = dialog("In-app support unavailable");
        // A new dialog object, so each refusal builds its own dialog; after OK no widget exists.
        assertNotSame(notCurrent, tooLarge);
        press(tooLarge, AlertDialog.BUTTON_POSITIVE);
        assertNull(host.get().findViewById(R.id.message_view));
    }
}
