/*
 * A minimal host Activity. Its onCreate adds a Help button, sets the welcome text and initializes
 * the SDK with the static key; onHelpClicked begins a session with the static user name and one
 * custom-data entry. Tests set both statics before building the activity.
 */
package com.zalvonia.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/** The host app's Activity, as in the README's example. */
public class HostActivity extends Activity {
    static String applicationKey = "YOUR_APPLICATION_KEY";
    static String userName = "Jane";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        Button help = new Button(this);
        help.setText("Help");
        help.setOnClickListener(view -> onHelpClicked());
        layout.addView(help);
        setContentView(layout);

        // The welcome text is set before initializeSdk, on every create.
        zalvoNia.setWelcomeMessage("Hi! How can we help?");
        zalvoNia.initializeSdk(this, applicationKey);
    }

    void onHelpClicked() {
        Map<String, Object> userData = new HashMap<>();
        userData.put("plan", "gold");
        zalvoNia.beginHelpSession(this, userName, userData);
    }
}
