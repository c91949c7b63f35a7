package com.zalvonia.android.sdk;

import static com.zalvonia.android.sdk.Harness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Before public void setUp() throws Exception {
        freshApp();
    }

    /** Initialized once; messages set before and after it reach the dialogs; unreachable service, then OK. */
    @Test public void setUpAndUnreachableService() throws Exception {
        zalvoNia.setNetworkConnectivityRequiredMessage("Before init");
        ActivityController<HostActivity> host = startHost();
        zalvoNiaController first = controller();
        zalvoNia.initializeSdk(host.get(), "another key");
        assertSame(first, controller());

        standIn("/stand-in/outage", "{\"connections\":1}");
        host.get().onHelpClicked();
        AlertDialog failed = dialog("Connection failed");
        assertEquals("Before init", message(failed));
        press(failed, AlertDialog.BUTTON_POSITIVE);

        zalvoNia.setNetworkConnectivityRequiredMessage("");
        standIn("/stand-in/outage", "{\"connections\":1}");
        host.get().onHelpClicked();
        AlertDialog again = dialog("Connection failed");
        assertNotSame(failed, again);
        assertEquals("Network connectivity is required to use this service", message(again));
    }
}
