/*
 * Robolectric tests that drive SDK setup through a host activity and the static helpers of
 * Harness, with setUp running freshApp before every test method. One test checks that a second
 * initializeSdk keeps the controller already in place and that the connection-failure dialog takes
 * its text from setNetworkConnectivityRequiredMessage. The other checks that the dialog follows
 * the activity lifecycle: it hides when its activity pauses and comes back when another activity
 * starts.
 */
package com.zalvonia.android.sdk;

import static com.zalvonia.android.sdk.Harness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Before public void setUp() throws Exception {
        freshApp();
    }

    /** Initialized once; messages set before and after it reach the dialogs; unreachable service, then OK. */
    @Test public void setUpAndUnreachableService() throws Exception {
        // Set before any host activity starts and before the second initializeSdk, yet the first
        // failure dialog below must still show this text.
        zalvoNia.setNetworkConnectivityRequiredMessage("Before init");
        ActivityController<HostActivity> host = startHost();
        zalvoNiaController first = controller();
        zalvoNia.initializeSdk(host.get(), "another key");
        // A second initializeSdk with a different key must leave the same controller object in
        // place, not build a new one.
        assertSame(first, controller());

        standIn("/stand-in/outage", "{\"connections\":1}");
        host.get().onHelpClicked();
        AlertDialog failed = dialog("Connection failed");
        assertEquals("Before init", message(failed));
        press(failed, AlertDialog.BUTTON_POSITIVE);

        // An empty message must fall back to the default text asserted below rather than give an
        // empty dialog.
        zalvoNia.setNetworkConnectivityRequiredMessage("");
        standIn("/stand-in/outage", "{\"connections\":1}");
        host.get().onHelpClicked();
        AlertDialog again = dialog("Connection failed");
        // Each failure gives a new dialog object; the one dismissed with OK is not shown again.
        assertNotSame(failed, again);
        assertEquals("Network connectivity is required to use this service", message(again));
    }

    /** A dialog is gone while its activity is paused, and shows again when an activity resumes. */
    @Test public void dialogSurvivesActivityChanges() throws Exception {
        ActivityController<HostActivity> host = startHost();
        standIn("/stand-in/outage", "{\"connections\":1}");
        host.get().onHelpClicked();
        AlertDialog shown = dialog("Connection failed");

        // Pausing the host must hide the dialog while the failure is still unanswered.
        host.pause();
        idle();
        assertFalse(shown.isShowing());

        // Because the first dialog was never answered, starting another host must show a new
        // dialog with the same title.
        ActivityController<HostActivity> next = startHost();
        AlertDialog again = dialog("Connection failed");
        assertNotSame(shown, again);
        // Once OK is pressed, pausing and resuming the new host must not bring any dialog back.
        press(again, AlertDialog.BUTTON_POSITIVE);
        next.pause();
        next.resume();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
